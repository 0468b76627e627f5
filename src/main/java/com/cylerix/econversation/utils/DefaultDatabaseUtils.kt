/*
 * Unpacks a bundled database from the app's assets into the application's data directory, and
 * checks whether it is there. unzipDefaultDatabase first wipes that directory and copies the asset
 * named data into it. It then reads the copy as a zip, writes each entry beside it, and deletes
 * the copied zip on success. checkDefaultDatabase only tests that the expected database file
 * exists, so it decides whether the unzip step is needed. Each step reports failure as false.
 */
package com.cylerix.econversation.utils

import android.content.Context

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

class DefaultDatabaseUtils {

    companion object {


        fun checkDefaultDatabase(context: Context) : Boolean {
            val f = File(getDefaultDatabaseDir(context) + File.separator + "listening_v24.db")
            if (!f.exists()) {
                return false
            }
            return true
        }

        /**
         * Each step runs only if the previous one succeeded, and the first false is returned at
         * once.
         */
        fun unzipDefaultDatabase(context: Context) : Boolean {
            //init zip file
            if (!copyDefaultZip2SDCard(context)) {
                return false
            }
            if (!extractDefaultZipFileInSDCard(context)) {
                return false
            }

            return true
        }

        private fun copyDefaultZip2SDCard(context: Context) : Boolean {
            // Whatever the directory held, including an earlier database, is removed before the
            // asset is copied.
            val dir = File(getDefaultDatabaseDir(context))
            if (dir.exists()) {
                dir.deleteRecursively()
            }

            if (!dir.exists()) {
                dir.mkdir()
            }

            val f = File(getDefaultDatabaseDir(context) + File.separator + "data")
            if (!f.exists()) {
                try {
                    // The whole asset is read, however many reads that takes, and both streams are
                    // closed on every path.
                    val buffer = context.assets.open("data").use { it.readBytes() }

                    // Write the buffer to sdcard
                    FileOutputStream(f).use { it.write(buffer) }

                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }

                return true
            }

            return false
        }

        private fun extractDefaultZipFileInSDCard(context: Context) : Boolean {
            val fileWithinMyDir = File(getDefaultDatabaseDir(context) + File.separator + "data")

            var zin: ZipInputStream? = null
            var fileoutputstream: FileOutputStream? = null
            try {
                zin = ZipInputStream(BufferedInputStream(FileInputStream(fileWithinMyDir)))

                // Each entry is streamed in chunks of up to 1024 bytes, so memory use does not
                // grow with the entry size.
                val buffer = ByteArray(1024)
                while (true) {
                    // nextEntry returns null after the last entry, which ends the loop.
                    val item = zin.nextEntry ?: break
                    val filename = item.name
                    // Directory entries only create the folder. File entries are written under the
                    // data directory, with the entry's name as the path.
                    if (item.isDirectory) {
                        val dir = File(getDefaultDatabaseDir(context) + File.separator + filename)
                        dir.mkdirs()
                        continue
                    }
                    fileoutputstream = FileOutputStream(getDefaultDatabaseDir(context) + File.separator + filename)
                    var n = zin.read(buffer)
                    while (n != -1) {
                        fileoutputstream.write(buffer, 0, n)
                        n = zin.read(buffer)
                    }
                    fileoutputstream.close()
                    zin.closeEntry()
                }
                zin.close()
            } catch (e: IOException) {
                e.printStackTrace()
                // No half-written file stays to pass checkDefaultDatabase; the next start unpacks
                // again.
                File(getDefaultDatabaseDir(context)).deleteRecursively()
                return false
            } finally {
                fileoutputstream?.close()
                zin?.close()
            }

            // Reached only after a successful extraction.
            fileWithinMyDir.delete()

            return true
        }

        /**
         * This is the shared root for the database and the copied zip, and, through FileUtils, for
         * sound files.
         */
        fun getDefaultDatabaseDir(context: Context): String {
            return com.cylerix.jporolibs.util.AppUtils.getApplicationDir(context) + File.separator + "data"
        }

        fun getDefaultDatabase(context: Context): String {
            return getDefaultDatabaseDir(context) + File.separator + "listening_v24.db"
        }
    }
}
