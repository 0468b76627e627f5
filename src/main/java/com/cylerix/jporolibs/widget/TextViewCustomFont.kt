package com.cylerix.jporolibs.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * The text view of the library's and the app's layouts, in the theme's font.
 */
open class TextViewCustomFont @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs)
