/*
 * Holds process-wide state for the library's prompts. At most one dialog is kept, and it is
 * replaced whenever another is shown. The time of the last prompt shown gates the non-forced
 * rating and purchase prompts. getSuggest fetches the apps to suggest and stores them as JSON in
 * preferences, where getApps and suggest read them back.
 */
package com.cylerix.jporolibs.suggestion

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.cylerix.jporolibs.def.PORODefs
import com.cylerix.jporolibs.entry.ApplicationEntry
import com.cylerix.jporolibs.layout.RatingLayout
import com.cylerix.jporolibs.layout.SuggestPopupLayout
import com.cylerix.jporolibs.restful.RestfulController
import com.cylerix.jporolibs.util.DeviceUtils
import com.cylerix.jporolibs.util.PrefUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Shows the rating prompt, the purchase request and app suggestions, one dialog at a time.
 */
object SuggestionController {
    private const val PREF_NAME_SUGGEST_APPS = "_PREF_NAME_SUGGEST_APPS_"

    private var dialog: MaterialDialog? = null
    /**
     * Held in memory only, so it starts at 0 in each process and the first non-forced prompt
     * passes the countdown check.
     */
    private var lastPromptDate: Long = 0

    /**
     * Unless forced, asks only while the user has not rated or refused, and once per suggestion countdown.
     */
    fun showRating(activity: Activity, isFinished: Boolean, isForced: Boolean = false): Boolean {
        if (!isForced) {
            if (PrefUtil.getBoolean(activity, PORODefs.PREF_NAME_RATE_CLICKED, false)) return false
            // For example, a prompt shown at time t blocks non-forced rating and purchase prompts
            // until t plus the countdown. suggest does not check it, but through show it moves t
            // as well.
            if (System.currentTimeMillis() - lastPromptDate < PORODefs.COUNTDOWN_TIME_SUGGESTION) return false
        }
        show(activity, RatingLayout(activity, isFinished))
        return true
    }

    fun showPurhcaseRequest(activity: Activity, view: View, isForced: Boolean = false): Boolean {
        if (!isForced && System.currentTimeMillis() - lastPromptDate < PORODefs.COUNTDOWN_TIME_SUGGESTION) return false
        show(activity, view)
        return true
    }

    /**
     * Suggests the first fetched app that is neither installed nor refused.
     */
    fun suggest(activity: Activity, isBackPressed: Boolean): Boolean {
        val app = getApps(activity).firstOrNull {
            // Apps are tried in the stored order.
            !it.isNever(activity) && !DeviceUtils.isPackageInstalled(activity, it.id)
        } ?: return false
        show(activity, SuggestPopupLayout(activity, app, isBackPressed))
        return true
    }

    /**
     * Fetches the apps to suggest in the given language and keeps them for suggest().
     */
    fun getSuggest(context: Context, language: String) {
        val appContext = context.applicationContext
        // The application context and a main-looper handler keep the callback from holding the
        // activity and run the save on the main thread.
        RestfulController.info(appContext, language, Handler(Looper.getMainLooper()) { msg ->
            (msg.obj as? List<*>)?.let { PrefUtil.save(appContext, PREF_NAME_SUGGEST_APPS, Gson().toJson(it)) }
            true
        })
    }

    fun getApps(context: Context): List<ApplicationEntry> {
        // Nothing stored yet gives an empty list, so suggest answers false.
        val json = PrefUtil.getString(context, PREF_NAME_SUGGEST_APPS) ?: return emptyList()
        return Gson().fromJson(json, object : TypeToken<List<ApplicationEntry>>() {}.type)
    }

    fun dismissDialog() {
        dialog?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }

    private fun show(activity: Activity, view: View) {
        dismissDialog()
        (view.parent as? ViewGroup)?.removeView(view)
        // The time is recorded even for forced prompts, so they also delay the next non-forced
        // one.
        lastPromptDate = System.currentTimeMillis()
        dialog = MaterialDialog.Builder(activity).customView(view, false).show()
    }
}
