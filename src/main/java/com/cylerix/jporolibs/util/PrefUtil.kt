/*
 * Typed get and save helpers over one private SharedPreferences file that all library keys share.
 */
package com.cylerix.jporolibs.util

import android.content.Context
import android.content.SharedPreferences

object PrefUtil {
    private const val PREF_FILE = "jporolibs"

    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun save(context: Context, key: String, value: String) {
        // apply writes to disk in the background but updates memory at once, so a get right after
        // it sees the value.
        prefs(context).edit().putString(key, value).apply()
    }

    fun save(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun save(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean =
            prefs(context).getBoolean(key, defaultValue)

    /**
     * Reading a key with the wrong type, such as getInt on a key saved as a String, throws
     * ClassCastException.
     */
    fun getInt(context: Context, key: String, defaultValue: Int): Int = prefs(context).getInt(key, defaultValue)
}
