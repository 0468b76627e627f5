/*
 * Rating dialog content. The star bar switches the layout between a feedback form for fewer than
 * five stars and a store link for five, and the two buttons act on the chosen rating. Most
 * outcomes store PREF_NAME_RATE_CLICKED as true. Every button press closes the suggestion dialog
 * and, when isFinished is set, finishes the host activity.
 */
package com.cylerix.jporolibs.layout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Toast
import com.github.aakira.expandablelayout.ExpandableLinearLayout
import com.cylerix.jporolibs.R
import com.cylerix.jporolibs.def.PORODefs
import com.cylerix.jporolibs.restful.RestfulController
import com.cylerix.jporolibs.suggestion.SuggestionController
import com.cylerix.jporolibs.util.PrefUtil
import com.cylerix.jporolibs.widget.AutoResizeTextViewCustomFont
import com.cylerix.jporolibs.widget.EditTextCustomFont
import me.zhanghai.android.materialratingbar.MaterialRatingBar

class RatingLayout(context: Context, private val isFinished: Boolean) : LinearLayout(context) {
    private var view: View
    /**
     * Whole stars, zero until the user touches the bar. Zero is what separates never from later on
     * the first button.
     */
    private var rating = 0

    init {
        view = LayoutInflater.from(context).inflate(R.layout.layout_rating, this)

        findViewById<MaterialRatingBar>(R.id.ratingView).onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar, ratingValue: Float, fromUser: Boolean) {
                // Example: 3.6 rounds to 4, and since 4 - 3.6 exceeds 0.1 the bar is set to
                // exactly 4. 3.4 rounds to 3 and the bar is left as it is.
                rating = Math.round(ratingValue)
                if (rating - ratingValue > 0.1)
                    ratingBar.rating = rating.toFloat()

                // Once any rating exists, the first button reads later instead of its initial
                // label.
                findViewById<AutoResizeTextViewCustomFont>(R.id.tvNever)!!.text = context.getString(R.string.title_btn_later)
                if (ratingValue < 5) {
                    findViewById<AutoResizeTextViewCustomFont>(R.id.tvSubmit)!!
                            .text = context.getString(R.string.title_btn_send_feedback)

                    findViewById<ExpandableLinearLayout>(R.id.expandableLayout)!!.expand()
                    findViewById<ExpandableLinearLayout>(R.id.expandableLayout2)!!.collapse()
                } else {
                    findViewById<AutoResizeTextViewCustomFont>(R.id.tvSubmit)!!
                            .text = context.getString(R.string.title_btn_rating)

                    findViewById<ExpandableLinearLayout>(R.id.expandableLayout2)!!.expand()
                    findViewById<ExpandableLinearLayout>(R.id.expandableLayout)!!.collapse()
                }
            }
        }

        findViewById<AutoResizeTextViewCustomFont>(R.id.tvNever)!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // With no rating this button means never and stores the flag. After a
                        // rating it only dismisses.
                        if (rating == 0)
                            never()
                        else
                            later()

                        checkFinish()
                    }
                }
        )

        findViewById<AutoResizeTextViewCustomFont>(R.id.tvSubmit)!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Submit with no stars behaves like later. One to four stars send
                        // feedback, and five open the store.
                        if (rating == 0) later()
                        else if (rating < 5) feedback()
                        else rating()

                        checkFinish()
                    }
                }
        )
    }

    fun never() {
        PrefUtil.save(getContext(), PORODefs.PREF_NAME_RATE_CLICKED, true)
    }

    private fun later() {

    }

    private fun feedback() {
        PrefUtil.save(getContext(), PORODefs.PREF_NAME_RATE_CLICKED, true)
        Toast.makeText(getContext(), R.string.alert_feedback_sent, Toast.LENGTH_SHORT).show()
        // The toast appears before the request is made, so it does not reflect the server's
        // answer.
        RestfulController.feedback(getContext(), this.rating, findViewById<EditTextCustomFont>(R.id.edtFeedback)!!.text.toString())
    }

    private fun rating() {
        PrefUtil.save(getContext(), PORODefs.PREF_NAME_RATE_CLICKED, true)
        val appPackageName = getContext().packageName
        try {
            // The market scheme opens the store app. When no app handles it, the web page is
            // opened instead.
            getContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: android.content.ActivityNotFoundException) {
            getContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/application/$appPackageName")))
        }
    }

    private fun checkFinish() {
        SuggestionController.dismissDialog()
        try {
            // Any failure is swallowed, including a context that is not an Activity.
            if (isFinished) {
                (context as Activity).finish()
            }
        } catch (e: Exception) {

        }
    }
}
