/*
 * Every screen resolves its resources in the language from LanguageController and gets a
 * foreground flag and one tracked dialog, which is dismissed when the screen is destroyed. Unless
 * the remove-ads purchase is recorded, a popup ad is preloaded at creation. Subclasses return
 * their AdView from getAdView and call setupBannerAds. popupNow shows the preloaded popup and
 * queues the next one.
 */
package com.cylerix.econversation.activity.abs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.cylerix.econversation.controller.LanguageController
import com.cylerix.econversation.utils.MyContextWrapper
import com.cylerix.jporolibs.activity.AbsAdsActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

/**
 * Base of the app's screens: the chosen language, the banner and popup ads, and the open dialog.
 */
abstract class AbsActivity : AbsAdsActivity() {
    private var running = false
    private var openDialog: Dialog? = null
    private var interstitialAd: InterstitialAd? = null

    override val purchaseID: String? = "remove_ads"
    override val purchaseLicenseKey: String? = "BILLING_LICENSE_KEY_PLACEHOLDER"

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped here, before any resource loads, so every string and layout
        // of the screen follows the chosen language's code.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, LanguageController.get(newBase).code))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When purchased, no popup is ever loaded, so interstitialAd stays null and popupNow
        // always answers false.
        if (!isPurchased) loadPopupAds()
    }

    override fun onResume() {
        super.onResume()
        running = true
    }

    override fun onPause() {
        running = false
        super.onPause()
    }

    override fun onDestroy() {
        // A dialog still showing when its screen is destroyed makes Android report a leaked
        // window, so it is dismissed first.
        openDialog?.let { if (it.isShowing) it.dismiss() }
        super.onDestroy()
    }

    open fun getAdView(): AdView? = null

    override fun isSuggest(): Boolean = true

    fun setupBannerAds() {
        val adView = getAdView() ?: return
        if (isPurchased) {
            adView.visibility = View.GONE
        } else {
            adView.visibility = View.VISIBLE
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * True only between onResume and onPause.
     */
    fun isRunning(): Boolean = running

    fun setDialog(d: Dialog?) {
        openDialog = d
    }

    /**
     * Shows the loaded popup ad and loads the next one; false while none is loaded.
     */
    override fun popupNow(): Boolean {
        val ad = interstitialAd ?: return false
        if (!ad.isLoaded) return false
        ad.show()
        // An interstitial is shown only once, so a fresh one is requested at once for the next
        // call.
        loadPopupAds()
        return true
    }

    private fun loadPopupAds() {
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = "ADMOB_INTERSTITIAL_ID_PLACEHOLDER"
            loadAd(AdRequest.Builder().build())
        }
    }
}
