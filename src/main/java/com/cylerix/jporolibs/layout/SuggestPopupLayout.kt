/*
 * Popup card advertising another app from an ApplicationEntry. It fills in the title, the HTML
 * description and the banner, counts the showing, and wires up cancel, never and install. Every
 * action closes the suggestion dialog and, when the popup came from a back press, also finishes
 * the host activity.
 */
package com.cylerix.jporolibs.layout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.CardView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.cylerix.jporolibs.GlideApp
import com.cylerix.jporolibs.R
import com.cylerix.jporolibs.config.POROConfigs
import com.cylerix.jporolibs.entry.ApplicationEntry
import com.cylerix.jporolibs.suggestion.SuggestionController
import com.cylerix.jporolibs.widget.AutoResizeTextViewCustomFont
import com.cylerix.jporolibs.widget.TextViewCustomFont
import java.net.MalformedURLException
import java.net.URL

class SuggestPopupLayout(private val mContext: Context, private val app: ApplicationEntry, private val isBackpress: Boolean) : LinearLayout(mContext) {
    private lateinit var view: View

    init {
        // init must run before setup, since setup looks up views inflated into this layout.
        init()
        setup()
    }

    private fun checkFinish() {
        try {
            if (isBackpress) {
                (mContext as Activity).finish()
            }
        } catch (e: Exception) {

        }
    }

    internal fun init() {
        view = LayoutInflater.from(mContext).inflate(R.layout.layout_suggest_popup, this)
    }

    internal fun setup() {
        findViewById<AutoResizeTextViewCustomFont>(R.id.tvTitle)!!.text = app.name
        findViewById<TextViewCustomFont>(R.id.tvDescription)!!.text = Html.fromHtml(app.description)

        try {
            // The banner load is skipped for a restricted context.
            if (!mContext.isRestricted)
                GlideApp.with(mContext).load(URL(POROConfigs.getImageUrl(mContext, app.banner))).into(findViewById<ImageView>(R.id.ivBanner)!!)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        // showSuggest runs before the count is read. Once the count is 5 or more, the never button
        // is made visible.
        app.showSuggest(mContext)
        if (app.getSuggestCount(mContext) >= 5)
            findViewById<CardView>(R.id.vNever)!!.visibility = View.VISIBLE

        findViewById<ImageView>(R.id.ivCancel)!!.setOnClickListener {
            cancel()
        }

        findViewById<CardView>(R.id.vNever)!!.setOnClickListener {
            never()
        }

        findViewById<CardView>(R.id.cdrInstall)!!.setOnClickListener {
            install()
        }
    }

    private fun cancel() {
        SuggestionController.dismissDialog()
        checkFinish()
    }

    private fun never() {
        // Unlike cancel, this first calls neverApp with the context.
        app.neverApp(mContext)
        SuggestionController.dismissDialog()
        checkFinish()
    }

    private fun install() {
        try {
            // Same store fallback as the rating layout: the market scheme first, then the web page
            // when no app handles it.
            mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.id)))
        } catch (anfe: ActivityNotFoundException) {
            mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/application/" + app.id)))
        }

        // Install reuses cancel, so the dialog closes and the back-press finish still happens
        // after the store opens.
        cancel()
    }
}
