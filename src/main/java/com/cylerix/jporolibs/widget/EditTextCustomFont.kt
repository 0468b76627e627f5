/*
 * An AppCompat edit text whose two generated constructors let layouts inflate it.
 */
package com.cylerix.jporolibs.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

class EditTextCustomFont @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatEditText(context, attrs)
