/*
 * Static helpers that hide or show the soft keyboard through the activity's InputMethodManager.
 */
package com.cylerix.econversation.utils

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager

class ActivityUtils {
    companion object {

        fun hideSoftKeyboard(activity: Activity) {
            try {
                val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                // If no view has focus, currentFocus!! throws, and the catch below prints the
                // stack trace instead of letting the app crash.
                inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun showSoftKeyboard(activity: Activity, view: View) {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // This toggles rather than shows, so if the keyboard is already up, the call can hide
            // it.
            imm.toggleSoftInputFromWindow(view.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
        }
    }
}
