/*
 * Unpacks a zip archive that sits in a folder into that same folder, entry by entry.
 */
package com.cylerix.jporolibs.util

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

object ZipUtils {
    /**
     * Extracts path/name.zip into path; false on any error.
     */
    fun extractFile(path: String, name: String): Boolean {
        val dir = File(path)
        try {
            ZipInputStream(File(dir, "$name.zip").inputStream().buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Entry names resolve against the folder, so path "/x" and entry "a/b.db" give
                    // "/x/a/b.db", and an existing file is overwritten.
                    val out = File(dir, entry.name)
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        // An archive may list a file without its folder entry, so the parents are
                        // made here.
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { zip.copyTo(it) }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // Entries written before the error stay on disk.
            return false
        }
    }
}
