/*
 * Describes one app that can be suggested and keeps two preferences for it, keyed by its id: how
 * often it was suggested and whether the user refused it for good.
 */
package com.cylerix.jporolibs.entry

import android.content.Context
import com.cylerix.jporolibs.util.PrefUtil

/**
 * An app to suggest, as the server's info endpoint lists it; banner is the token of its image.
 */
data class ApplicationEntry(val id: String, val name: String, val description: String, val banner: String) {
    fun showSuggest(context: Context) {
        // Read, then write: a count of 2 for id "x" becomes 3 under the suggest-count prefix
        // followed by "x".
        PrefUtil.save(context, PREF_SUGGEST_COUNT + id, getSuggestCount(context) + 1)
    }

    fun getSuggestCount(context: Context): Int = PrefUtil.getInt(context, PREF_SUGGEST_COUNT + id, 0)

    fun neverApp(context: Context) {
        PrefUtil.save(context, PREF_NEVER + id, true)
    }

    fun isNever(context: Context): Boolean = PrefUtil.getBoolean(context, PREF_NEVER + id, false)

    companion object {
        private const val PREF_SUGGEST_COUNT = "_PREF_NAME_SUGGEST_COUNT_"
        private const val PREF_NEVER = "_PREF_NAME_NEVER_APP_"
    }
}
