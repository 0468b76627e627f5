package com.cylerix.econversation.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.google.android.flexbox.FlexboxLayout
import com.cylerix.econversation.R

class SentenceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_sentence_view, this)
        // Forced left-to-right so tokens keep sentence order even under a right-to-left locale.
        setLayoutDirection(LAYOUT_DIRECTION_LTR)
    }

    /**
     * Clears the container first, so repeated calls replace the words instead of appending to
     * them.
     */
    fun setText(sentence: String, isA: Boolean, isShownSentence: Boolean, isShownTranscription: Boolean, isFocused: Boolean) {
        val tokens = ArrayList<String>()

        this.findViewById<FlexboxLayout>(R.id.container).removeAllViews()

        var isInline = false
        var inlineText = ""

        // Text inside braces forms one "word|phonetic" token; any other character is its own token
        // Example: "Hi {you|ju}" gives tokens "H", "i", " ", "you|ju". Text after an unclosed '{'
        // is dropped, and a stray '}' adds an empty token.
        for (i in 0 until sentence.length) {
            if (sentence[i] == '{') {
                isInline = true
            } else if (sentence[i] == '}') {
                tokens.add(inlineText)
                inlineText = ""
                isInline = false
            } else if (isInline) {
                inlineText += sentence[i]
            } else {
                tokens.add(sentence[i].toString())
            }
        }

        for (t in tokens) {
            // With no "|" the pronunciation is empty, and anything after a second "|" is ignored.
            val contents = t.split("|")

            val word = contents[0]
            val pronunciation = if (contents.size == 1) "" else contents[1]

            findViewById<FlexboxLayout>(R.id.container).addView(WordView(context, word, pronunciation, isA, isShownSentence, isShownTranscription, isFocused))
        }
    }
}
