// Stand-in for the bungee library (not served): the screen transitions, with the platform's slides.
package spencerstudios.com.bungeelib

import android.app.Activity
import android.content.Context

object Bungee {
    @JvmStatic
    fun slideLeft(context: Context) {
        (context as Activity).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    @JvmStatic
    fun slideRight(context: Context) {
        (context as Activity).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }
}
