/*
 * Builds an mp3 path in the sound folder under the default database directory.
 */
package com.cylerix.econversation.utils

import android.content.Context

class FileUtils {
    companion object {
        fun getSoundFilePatch(context: Context, mp3: String): String {
            return DefaultDatabaseUtils.getDefaultDatabaseDir(context) + "/sound/" + mp3
        }
    }
}
