/*
 * A key on the spelling keyboard that shows mCharacter and, when its card is tapped, hands the
 * same string to the listener's onKey. Construction sets wrap-content params, inflates the layout
 * and then binds, in that order, because binding looks up the inflated child views.
 */
package com.cylerix.econversation.layout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.cylerix.econversation.R
import com.cylerix.econversation.listener.SpellingKeyCharacterListener
import com.cylerix.jporolibs.widget.TextViewCustomFont
import com.cylerix.econversation.widget.TouchableCardView

class SpellingKeyCharacter @JvmOverloads constructor(
  private val mContext: Context,
  private val mCharacter: String,
  private val mListener: SpellingKeyCharacterListener
)
  : LinearLayout(mContext) {

    private var view: View? = null

    init {
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setLayoutParams(layoutParams)

        init()
        setup()
    }

    private fun setup() {
        findViewById<TextViewCustomFont>(R.id.tv).text = mCharacter
        // The key's own string is passed, not the current text of the view.
        findViewById<TouchableCardView>(R.id.cdv).setOnClickListener { mListener.onKey(mCharacter) }
    }

    private fun init() {
        val inflate = LayoutInflater.from(mContext)
        view = inflate.inflate(R.layout.layout_spelling_key_character, this)
    }
}
