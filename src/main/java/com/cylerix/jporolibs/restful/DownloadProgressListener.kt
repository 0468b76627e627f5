/*
 * Receives download progress from DownloadProgressInterceptor after each read.
 */
package com.cylerix.jporolibs.restful

interface DownloadProgressListener {
    /**
     * contentLength is -1 when the server does not tell it.
     */
    fun update(bytesRead: Long, contentLength: Long, done: Boolean)
}
