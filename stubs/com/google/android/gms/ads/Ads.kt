// Stand-in for the mobile ads service (an ad service is not rebuilt here): loading succeeds at
// once with no network, and an ad shows as a plain placeholder.
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

object MobileAds {
    /**
     * Does nothing here, unlike the SDK, which starts its services.
     */
    @JvmStatic
    fun initialize(context: Context, applicationId: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

private fun placeholder(context: Context): TextView = TextView(context).apply {
    text = "Ad"
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
    setBackgroundColor(Color.DKGRAY)
}

/**
 * The banner: loadAd puts the placeholder in it.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
        removeAllViews()
        addView(placeholder(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}

/**
 * The popup ad: show() opens the placeholder in a dialog, once for each load.
 */
class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var isLoaded = false
        private set

    /**
     * Marks the ad loaded at once, with no request or listener callback, unlike the SDK.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        val dialog = Dialog(context)
        dialog.setContentView(placeholder(context))
        dialog.show()
    }
}
