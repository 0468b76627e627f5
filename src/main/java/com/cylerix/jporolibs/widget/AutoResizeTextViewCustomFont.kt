/*
 * Turns on uniform auto-sizing for the custom-font text view at construction; TextViewCompat also
 * applies it on older platform versions.
 */
package com.cylerix.jporolibs.widget

import android.content.Context
import android.support.v4.widget.TextViewCompat
import android.util.AttributeSet

/**
 * A TextViewCustomFont whose text shrinks to fit its bounds.
 */
class AutoResizeTextViewCustomFont @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        TextViewCustomFont(context, attrs) {
    init {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
    }
}
