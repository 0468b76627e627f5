// Stand-in for the bungee library (not served): the screen transitions, with the platform's
// animations. The platform has a left-to-right slide only, so going forward fades instead.
package spencerstudios.com.bungeelib

import android.app.Activity
import android.content.Context

object Bungee {
    /**
     * Fades rather than sliding, unlike the library's slideLeft.
     */
    @JvmStatic
    fun slideLeft(context: Context) {
        (context as Activity).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    @JvmStatic
    fun slideRight(context: Context) {
        (context as Activity).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }
}
