/*
 * One answer slot in a spelling exercise: a card that holds an entered character, checks it
 * against the expected mCharacter and reports taps to a SpellingAnswerCharacterListener. setStatus
 * switches the slot between STATUS_ACTIVE and STATUS_DEACTIVE and redraws it. Making a slot active
 * clears mAnswer. answer stores a character and draws it as filled. Tapping the card reaches the
 * listener through active until done is called. isCorrect colours the slot, then resets it a
 * second later.
 */
package com.cylerix.econversation.layout

import android.content.Context
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.cylerix.econversation.R
import com.cylerix.econversation.listener.SpellingAnswerCharacterListener
import com.cylerix.jporolibs.widget.AutoResizeTextViewCustomFont as AutoResizeWithFontTextView
import com.cylerix.econversation.widget.TouchableCardView

class SpellingAnswerCharacter(private val mContext: Context, private val mCharacter: String, private val mListener: SpellingAnswerCharacterListener, private val isWord: Boolean = false) : LinearLayout(mContext) {

    private var view: View? = null
    private var mAnswer: String? = null
    private var isDone: Boolean = false
    private var status: Int = 0

    /**
     * Becomes true after answer stores a character and false again once setStatus(true) clears it.
     */
    val isAnswer: Boolean
        get() = mAnswer != null

    init {
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setLayoutParams(layoutParams)

        // setup's setStatus(false) reassigns this right away, and it would return early if status
        // were STATUS_HINT.
        this.status = STATUS_DEACTIVE

        init()
        setup()
    }

    private fun setup() {
        setStatus(false)
        findViewById<AutoResizeWithFontTextView>(R.id.tv).setText(" ")
        findViewById<TouchableCardView>(R.id.cdv).setOnClickListener { active() }
    }

    private fun init() {
        val inflate = LayoutInflater.from(mContext)
        view = inflate.inflate(R.layout.layout_spelling_answer_character, this)
        if (isWord) {
            val lp = findViewById<AutoResizeWithFontTextView>(R.id.tv).layoutParams
            // In word mode the text view is widened to the width_btn_main dimension; this changes
            // the existing params object in place before any layout pass.
            lp.width = context.resources.getDimensionPixelOffset(R.dimen.width_btn_main)
        }
    }

    /**
     * Drawing a filled slot: text size 14, card elevation 3 and no background, so it differs from
     * the coloured empty slots.
     */
    fun answer(character: String) {
        mAnswer = character
        findViewById<AutoResizeWithFontTextView>(R.id.tv).textSize = 14f
        findViewById<AutoResizeWithFontTextView>(R.id.tv).text = character
        findViewById<TouchableCardView>(R.id.cdv).cardElevation = 3f
        findViewById<AutoResizeWithFontTextView>(R.id.tv).background = null
    }

    /**
     * isForcus only matters when activating: colorPrimary for the focused slot, grey otherwise. A
     * slot in STATUS_HINT ignores every call.
     */
    fun setStatus(isActive: Boolean, isForcus: Boolean = true) {
        if (this.status == STATUS_HINT) return

        this.status = if (isActive) STATUS_ACTIVE else STATUS_DEACTIVE

        if (isActive) {
            findViewById<AutoResizeWithFontTextView>(R.id.tv).setBackgroundColor(ContextCompat.getColor(mContext, if (isForcus) R.color.colorPrimary else R.color.md_grey_400))
            findViewById<AutoResizeWithFontTextView>(R.id.tv).text = " "
            mAnswer = null
        } else if (isAnswer) {
            answer(mAnswer!!)
        } else {
            findViewById<AutoResizeWithFontTextView>(R.id.tv).setBackgroundColor(ContextCompat.getColor(mContext, R.color.md_grey_400))
        }
    }

    fun isCorrect(): Boolean {
        val correct = mAnswer == mCharacter

        findViewById<AutoResizeWithFontTextView>(R.id.tv)
            .setBackgroundColor(ContextCompat.getColor(mContext, if (correct) R.color.md_green_600 else R.color.md_red_900))

        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one. After 1000 ms the slot becomes active but unfocused, which erases mAnswer.
        Handler().postDelayed({ setStatus(true, false) }, 1000)

        return correct
    }

    fun getStatus(): Int {
        return this.status
    }

    /**
     * Taps after done() are ignored.
     */
    fun active() {
        if (!isDone)
            mListener.active(this)
    }

    fun done() {
        this.isDone = true
    }

    companion object {

        val STATUS_ACTIVE = 1
        val STATUS_DEACTIVE = 2
        val STATUS_HINT = 4

        /**
         * Every slot is checked, without stopping at the first wrong one, so each gets coloured
         * and reset. For slots with answers "c", "x", "t" against "c", "a", "t", the result is
         * false while two slots show green. An empty list gives true.
         */
        fun isCorrect(characters: List<SpellingAnswerCharacter>): Boolean {
            var isCorrect = true
            for (character in characters) {
                if (!character.isCorrect()) isCorrect = false
            }
            return isCorrect
        }

        fun showHint() {

        }
    }
}
