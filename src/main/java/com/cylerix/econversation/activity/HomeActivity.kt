/*
 * Home menu screen: each level tile opens LessonActivity with a Level extra, one tile launches or
 * links to a companion vocabulary app, and the settings button opens SettingActivity. On each
 * resume it refreshes the remove-ads card off the UI thread, then tries a rating prompt, a
 * suggestion popup and a popup ad in that order, stopping at the first that reports it was shown.
 * removeAds clears isShowSuggestNextResume, so the resume after the purchase flow skips these
 * prompts once. The purchase and popup-listener callbacks hide the ad views, dismiss the
 * suggestion dialog or fall through to a popup ad.
 */
package com.cylerix.econversation.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdView
import com.cylerix.econversation.R
import com.cylerix.econversation.activity.abs.AbsActivity
import com.cylerix.econversation.entry.Level
import com.cylerix.econversation.layout.PurchasePopupLayout
import com.cylerix.econversation.listener.PurchasePopupListener
import com.cylerix.econversation.controller.LocationController
import com.cylerix.jporolibs.suggestion.SuggestionController
import com.cylerix.jporolibs.util.DeviceUtils
import kotlinx.android.synthetic.main.activity_home.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import spencerstudios.com.bungeelib.Bungee

class HomeActivity : AbsActivity(), PurchasePopupListener {
    /**
     * True by default; removeAds sets it false, and the next onResume then skips all prompts once
     * and sets it back to true.
     */
    private var isShowSuggestNextResume = true
    override fun getAdView(): AdView? = findViewById(R.id.adView)

    /**
     * Returns false to the base class; on this screen popup ads are requested explicitly from
     * onResume, onDestroy and continueWithAds.
     */
    override fun isPopupAds(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setup()
    }

    private fun setup() {
        setupBannerAds()
        // All level tiles share one handler that maps the clicked view id to a Level; lnFavorite
        // and btnFavorite both map to Favorite.
        lnBasic.setOnClickListener(this::levelSelected)
        lnElementary.setOnClickListener(this::levelSelected)
        lnIntermediate.setOnClickListener(this::levelSelected)
        lnAdvanced.setOnClickListener(this::levelSelected)
        lnAll.setOnClickListener(this::levelSelected)
        lnPharse.setOnClickListener(this::levelSelected)
        btnFavorite.setOnClickListener(this::levelSelected)
        lnFavorite.setOnClickListener(this::levelSelected)
        lnVocaApp.setOnClickListener { goVocaApp(it) }
        lnStory.setOnClickListener(this::levelSelected)
        btnSetting.setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java)
            startActivity(intent)
            Bungee.slideLeft(this)
        }
    }

    private fun goVocaApp(view: View) {
        // Launches the installed companion app directly; if it is not installed, an ACTION_VIEW
        // intent opens its web page instead.
        if (DeviceUtils.isPackageInstalled(this, "com.cylerix.evocaflashcard")) {
            startActivity(packageManager.getLaunchIntentForPackage("com.cylerix.evocaflashcard"))
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://apps.example/application/vocab-app/")
                )
            )
        }
    }

    private fun levelSelected(view: View) {
        // Starts as Level.All, and ids not listed also end up as All; lnAdvanced maps to
        // PreAdvanced, and tapping lnPharse sends Level.Phrase.
        var level = Level.All
        when (view.id) {
            R.id.lnBasic -> {
                level = Level.Basic
            }
            R.id.lnElementary -> {
                level = Level.Elementary
            }
            R.id.lnIntermediate -> {
                level = Level.Intermediate
            }
            R.id.lnAdvanced -> {
                level = Level.PreAdvanced
            }
            R.id.lnAll -> {
                level = Level.All
            }
            R.id.lnFavorite, R.id.btnFavorite -> {
                level = Level.Favorite
            }
            R.id.lnPharse -> {
                level = Level.Phrase
            }
            R.id.lnStory -> {
                level = Level.Story
            }
            else -> {
                level = Level.All
            }
        }
        val intent = Intent(this, LessonActivity::class.java)
        // Stored under the key "level", which the receiving activity has to read with the same
        // key.
        intent.putExtra("level", level)
        startActivity(intent)
        Bungee.slideLeft(this)
    }

    override fun onResume() {
        super.onResume()
        setupPurchase()
        // This branch runs only on the resume that follows removeAds, so returning from the
        // purchase flow does not immediately show another prompt.
        if (!isShowSuggestNextResume) {
            isShowSuggestNextResume = true
        } else {
            if (!SuggestionController.showRating(this, false)) {
                // The suggestion popup gets a PurchasePopupLayout whose listener is this activity,
                // so its buttons call dismiss or continueWithAds below.
                if (!showSuggest(false, true, PurchasePopupLayout(this, this))) {
                    showPopupAds(false)
                }
            }
        }
    }

    override fun onDestroy() {
        // Requests a popup ad with both flags set before the base class tears the screen down.
        showPopupAds(true, true)
        super.onDestroy()
    }

    private fun setupPurchase() {
        // isPurchased is read on a background thread, and every view change is posted back to the
        // main thread through uiThread.
        doAsync {
            if (isPurchased) {
                uiThread {
                    cdr_remove_ads.visibility = View.GONE
                    adView?.visibility = View.GONE
                }
            } else {
                uiThread {
                    cdr_remove_ads.visibility = View.VISIBLE
                    // The card text is one of two strings, picked by
                    // LocationController.isHighLivingStandards for this context.
                    iv_remove_ads.setText(if (LocationController.isHighLivingStandards(this@HomeActivity)) R.string.text_remove_ads2 else R.string.text_remove_ads)
                    iv_remove_ads.setOnClickListener { removeAds() }
                }
            }
        }
    }

    fun removeAds() {
        isShowSuggestNextResume = false
        purchase()
    }

    override fun purchased() {
        super.purchased()
        // Hides the banner and the remove-ads card right away instead of waiting for the next
        // setupPurchase on resume.
        adView!!.visibility = View.GONE
        cdr_remove_ads.visibility = View.GONE
    }

    override fun dismiss() {
        SuggestionController.dismissDialog()
    }

    override fun continueWithAds() {
        // Continuing with ads asks for a popup ad using the same first flag as onDestroy, but with
        // the second flag false.
        showPopupAds(true, false)
    }
}
