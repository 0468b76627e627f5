/*
 * Builds a view for one word and its phonetic text, with colours, visibility and blur set once in
 * the constructor from its flags. The word is black when focused, otherwise blue for firstPerson
 * and white for anyone else. The phonetic text is black for firstPerson and white otherwise. When
 * realPhonetic is false the phonetic view is GONE and takes no space.
 */
package com.cylerix.econversation.layout

import android.content.Context
import android.graphics.BlurMaskFilter
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.cylerix.econversation.R
import com.cylerix.jporolibs.widget.TextViewCustomFont

class WordView @JvmOverloads constructor(context: Context, word: String, phonetic: String, firstPerson: Boolean, realWord: Boolean, realPhonetic: Boolean, focused: Boolean)
    : LinearLayout(context) {

    init {

        LayoutInflater.from(context).inflate(R.layout.layout_word_view, this)
        findViewById<TextViewCustomFont>(R.id.tvWord).text = word
        findViewById<TextViewCustomFont>(R.id.tvWord).setTextColor(ContextCompat.getColor(context, if (focused) R.color.md_black_1000 else if (firstPerson) R.color.md_blue_900 else R.color.md_white_1000))
        findViewById<TextViewCustomFont>(R.id.tvPhonetic).setTextColor(ContextCompat.getColor(context, if (firstPerson) R.color.md_black_1000 else R.color.md_white_1000))
        findViewById<TextViewCustomFont>(R.id.tvPhonetic).text = phonetic
        findViewById<TextViewCustomFont>(R.id.tvPhonetic).visibility = if (realPhonetic) View.VISIBLE else View.GONE

        if (realWord) {
            // Clearing the filter keeps the word sharp even if the paint carried a blur.
            findViewById<TextViewCustomFont>(R.id.tvWord).paint.maskFilter = null
        } else {
            // Blur mask filters are not drawn under hardware acceleration, so this view's layer is
            // switched to software.
            findViewById<TextViewCustomFont>(R.id.tvWord).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // Radius is a third of the text size in pixels; for example, 42 px text gives a 14 px
            // blur, enough to hide the word.
            val radius = findViewById<TextViewCustomFont>(R.id.tvWord).textSize / 3
            val filter = BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL)
            findViewById<TextViewCustomFont>(R.id.tvWord).paint.maskFilter = filter
        }
    }
}
