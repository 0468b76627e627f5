package com.cylerix.jporolibs.restful

import android.content.Context
import android.os.Handler
import android.os.Message
import com.cylerix.jporolibs.config.POROConfigs
import com.cylerix.jporolibs.util.DeviceUtils
import com.cylerix.jporolibs.util.ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestfulController {

    /**
     * Writes the sound file to disk
     *
     * @param body     OkHttp Response body
     * @param path     Path to write resource to
     * @param fileName Name of resource
     * @return Write success status
     */
    private fun writeSoundFileToDisk(body: ResponseBody?, path: String, fileName: String): Boolean {
        // Every failure, including a null body, a missing parent directory or an error while
        // closing, comes back as false instead of being thrown.
        try {
            val fpath = File(path)
            // Create the directory if it doesn't exist.
            if (!fpath.exists()) {
                // mkdir creates only the last path segment. If a parent is missing, opening the
                // output stream throws and the method returns false.
                fpath.mkdir()
            }
            val soundFile = File(path + File.separator + fileName)

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                // The last chunk is usually partial. For example, 10000 bytes are read as 4096,
                // 4096 and 1808, which is why only the bytes read are written.
                val buffer = ByteArray(4096)
                inputStream = body!!.byteStream()
                outputStream = FileOutputStream(soundFile)

                while (true) {
                    val read = inputStream!!.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
                return true
            } catch (e: Exception) {
                return false
            } finally {
                if (inputStream != null) {
                    inputStream.close()
                }
                if (outputStream != null) {
                    outputStream.close()
                }
            }
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Writes the compressed sound file to device disk, and then unzips the file contents
     *
     * @param body OkHttp response body
     * @param name The sound name
     * @param path Directory to write file to, and to extract files to
     * @return File write ond extract status
     */
    private fun writeSoundFileAndUnzipToDisk(body: ResponseBody?, path: String, name: String): Boolean {
        // 1. Write zipped file to storage
        // 2. Extract zipped file
        try {
            val fpath = File(path)
            // Create the directory if it doesn't exist.
            if (!fpath.exists()) {
                fpath.mkdir()
            }
            // The archive is saved as name plus ".zip" inside path. Extraction reads it back from
            // that path and name.
            val zipFile = File(path + File.separator + name + ".zip")

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val buffer = ByteArray(4096)
                inputStream = body!!.byteStream()
                outputStream = FileOutputStream(zipFile)

                while (true) {
                    val read = inputStream!!.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
                // Extraction runs while both streams are still open. They are closed only when the
                // finally block runs afterward.
                return ZipUtils.extractFile(path, name)
            } catch (e: Exception) {
                return false
            } finally {
                if (inputStream != null) {
                    inputStream.close()
                }
                if (outputStream != null) {
                    outputStream.close()
                }
            }
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Use this method to fetch the contents of a URL
     * Returns a bool on the handler, so your caller thread can be told when this method has
     * finished
     *
     * @param url     The download url
     * @param dir     The output path
     * @param name    The output name
     * @param handler To return a bool on
     */
    fun downloadFile(context: Context, url: String, dir: String, name: String, handler: Handler) {
        val httpClient = OkHttpClient.Builder()
                .addInterceptor { chain -> chain.proceed(chain.request()) }.build()

        // An invalid endpoint makes the builder throw here, outside the try. The exception then
        // goes to the caller, and no message reaches the handler.
        val retrofit = Retrofit.Builder()
                .baseUrl(POROConfigs.getEndpoint(context))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                // The callbacks read, write and unzip the body on OkHttp's thread, not the UI's;
                // only the handler's message reaches the caller's thread.
                .callbackExecutor { it.run() }
                .build()
        // A new client and service are built on every call, so no state is shared between
        // downloads.
        val service = retrofit.create(POROService::class.java)
        // Network and HTTP errors arrive through onFailure or a failed response. This catch only
        // covers errors thrown while creating or enqueuing the call.
        try {
            val call = service.downloadFileWithDynamicUrlSync(url)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A non-2xx response is treated as a failure, and its body is never written.
                    if (response.isSuccessful) {
                        if (writeSoundFileToDisk(response.body(), dir, name)) {
                            val completeMsg = Message()
                            // The success and failure messages both have what 0. Callers tell them
                            // apart only by obj, which is true on success and null on failure.
                            completeMsg.obj = true
                            handler.sendMessage(completeMsg)
                        } else {
                            handler.sendEmptyMessage(0)
                        }
                    } else {
                        handler.sendEmptyMessage(0)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    handler.sendEmptyMessage(0)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            handler.sendEmptyMessage(0)
        }

    }

    /**
     * Download the zipped file and extract it
     *
     * @param context  Your application context
     * @param token    Token of the file to download
     * @param dir      Path to write file to, it will then extract the zipped contents to this
     * path
     * @param name     The output name
     * @param listener The listener notified of the download progress
     * @param handler  The handler to return a bool when this method has finished
     */
    fun downloadZip(context: Context, token: String, dir: String, name: String, listener: DownloadProgressListener, handler: Handler) {

        // The first interceptor only forwards the request unchanged. The second one receives the
        // listener so it can report download progress.
        val httpClient = OkHttpClient.Builder()
                .addInterceptor { chain -> chain.proceed(chain.request()) }
                .addInterceptor(DownloadProgressInterceptor(listener)).build()

        val retrofit = Retrofit.Builder()
                .baseUrl(POROConfigs.getEndpoint(context))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                // The callbacks read, write and unzip the body on OkHttp's thread, not the UI's;
                // only the handler's message reaches the caller's thread.
                .callbackExecutor { it.run() }
                .build()
        val service = retrofit.create(POROService::class.java)
        try {
            // The download URL is built from the token rather than passed in directly.
            val call = service.downloadFileWithDynamicUrlSync(POROConfigs.getFileDownloadUrl(context, token))
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        if (writeSoundFileAndUnzipToDisk(response.body(), dir, name)) {
                            val completeMsg = Message()
                            completeMsg.obj = true
                            handler.sendMessage(completeMsg)
                        } else {
                            handler.sendEmptyMessage(0)
                        }
                    } else {
                        handler.sendEmptyMessage(0)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    handler.sendEmptyMessage(0)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            handler.sendEmptyMessage(0)
        }

    }

    /**
     * Requests the info for this app in the given language; the handler is passed to the
     * response callback
     *
     */
    fun info(context: Context, language: String, handler: Handler) {
        val poroService = RestfulClient.getClient(context)
        // This throws if getClient returns null. The handler is only reached through InfoCallback.
        val poroCall = poroService!!.info(language, "android", context.packageName)
        poroCall.enqueue(InfoCallback(handler))
    }

    /**
     * This method allows the user to submit a rating and feedback comment for this app
     *
     * @param context  Your application context
     * @param rating   The user rating
     * @param feedback The user feedback comment
     */
    fun feedback(context: Context, rating: Int, feedback: String) {
        val poroService = RestfulClient.getClient(context)
        // The call is sent without waiting for a result, so the caller is never told the outcome.
        val poroCall = poroService!!.feedback(context.packageName, "android", rating, feedback, DeviceUtils.getInfo())
        poroCall.enqueue(FeedbackCallback())
    }


}
