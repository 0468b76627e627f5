/*
 * Every response body is wrapped so that each read reports three things to one listener: the
 * running byte total, the body's length and whether the end was reached.
 */
package com.cylerix.jporolibs.restful

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * Reports the progress of each response body to the listener while it is read.
 */
class DownloadProgressInterceptor(private val listener: DownloadProgressListener) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // A response without a body passes through unchanged.
        val body = response.body() ?: return response
        return response.newBuilder().body(ProgressResponseBody(body, listener)).build()
    }

    private class ProgressResponseBody(private val body: ResponseBody, private val listener: DownloadProgressListener) : ResponseBody() {
        /**
         * The body's source is wrapped lazily and only once, so every source() call returns the
         * same stream and totalRead keeps counting across reads.
         */
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                var totalRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read != -1L) totalRead += read
                    // Every read reports, the end included. For a 16384-byte body, reads of 8192,
                    // 8192 and then the end give (8192, false), (16384, false) and (16384, true).
                    listener.update(totalRead, body.contentLength(), read == -1L)
                    return read
                }
            })
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
