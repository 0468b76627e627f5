/*
 * Reads and records the remove-ads purchase flag in the library's preferences, which stays false
 * until purchased is called, and names the app's private files folder.
 */
package com.cylerix.jporolibs.util

import android.content.Context
import com.cylerix.jporolibs.def.PORODefs

object AppUtils {
    fun isPurchased(context: Context): Boolean = PrefUtil.getBoolean(context, PORODefs.PREF_NAME_PURCHASED, false)

    fun purchased(context: Context) {
        PrefUtil.save(context, PORODefs.PREF_NAME_PURCHASED, true)
    }

    /**
     * The app's private files folder, which always exists.
     */
    fun getApplicationDir(context: Context): String = context.filesDir.absolutePath
}
