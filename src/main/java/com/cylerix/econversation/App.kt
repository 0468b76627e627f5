/*
 * Application subclass that sets up the Mobile Ads SDK when the app starts and turns statistics
 * calls from the base app class into Firebase Analytics events, creating the analytics instance on
 * first use.
 */
package com.cylerix.econversation

import android.os.Bundle
import android.text.TextUtils
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.cylerix.jporolibs.AbsApp

class App : AbsApp() {
    var mFirebaseAnalytics: FirebaseAnalytics? = null
    override fun sendStatistics(name: String, key: String, value: String) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        }
        var bundle: Bundle? = null
        // A parameter bundle is attached only when both key and value are non-empty; otherwise the
        // event is logged by name alone with a null bundle.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            bundle = Bundle()
            bundle.putString(key, value)
        }
        mFirebaseAnalytics!!.logEvent(name, bundle)
    }

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this, "ADMOB_APP_ID_PLACEHOLDER")
    }
}
