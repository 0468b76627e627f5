/*
 * Tracks which lessons' mp3 sound files are already on disk, and stores a never-download flag in
 * preferences. Each check maps a lesson's mp3 name to a path in the sound folder of the
 * application dir through getSoundFilePath, then tests File.exists. A file counts as downloaded as
 * soon as it exists, whatever its size.
 */
package com.cylerix.econversation.utils

import android.content.Context

import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.entry.Level
import com.cylerix.jporolibs.util.PrefUtil

import java.io.File

class AppUtils {
    companion object {
        fun getNextDownload(context: Context, lessons: ArrayList<LessonEntry>): LessonEntry? {
            // forEach is inline, so the return inside it leaves getNextDownload with the first
            // missing lesson. For example, [a present, b missing, c missing] gives b, and an empty
            // list or no missing file gives null.
            lessons.forEach { lesson ->
                val f = File(AppUtils.getSoundFilePath(context, lesson.mp3))
                if (!f.exists()) {
                    return lesson
                }
            }

            return null
        }

        fun downloadCount(context: Context, lessons: ArrayList<LessonEntry>): Int {
            // For the same list [a present, b missing, c missing], the count is 2.
            var count = 0
            lessons.forEach { lesson ->
                val f = File(AppUtils.getSoundFilePath(context, lesson.mp3))
                if (!f.exists()) {
                    count ++
                }
            }

            return count
        }

        fun isDownloadAll(context: Context, lessons: ArrayList<LessonEntry>, level: Level): Boolean {
            lessons.forEach { lesson ->
                val f = File(AppUtils.getSoundFilePath(context, lesson.mp3))
                // Only a missing file whose lesson level equals level.value makes this false.
                // Missing files of other levels are ignored, so an empty list gives true.
                if (!f.exists() && lesson.level == level.value) {
                    return false
                }
            }

            return true
        }

        fun getSoundDir(context: Context): String {
            return com.cylerix.jporolibs.util.AppUtils.getApplicationDir(context) + File.separator + "sound"
        }

        fun getSoundFilePath(context: Context, name: String): String {
            return com.cylerix.jporolibs.util.AppUtils.getApplicationDir(context) + File.separator + "sound" + File.separator + name
        }

        fun neverDownload(context: Context) {
            // Nothing here clears the flag. isNeverDownload reads the same key with a false
            // default.
            PrefUtil.save(context, "NEVER_DOWNLOAD", true)
        }

        fun isNeverDownload(context: Context): Boolean {
            return PrefUtil.getBoolean(context, "NEVER_DOWNLOAD", false)
        }
    }
}
