/*
 * Holds shared preference keys, cooldowns in milliseconds that are compared against
 * currentTimeMillis differences, and an ads switch.
 */
package com.cylerix.jporolibs.def

object PORODefs {
    const val PREF_NAME_RATE_CLICKED = "_PREF_NAME_NERVER_RATING_"
    const val PREF_NAME_PURCHASED = "_PREF_NAME_PURCHASED_"

    /**
     * 5 * 60000 ms is five minutes.
     */
    const val COUNTDOWN_TIME_SUGGESTION = (5 * 60000)
    const val COUNTDOWN_TIME_POPUP = (2 * 60000)
    const val COUNTDOWN_TIME_ADS = (2 * 60000)
    const val COUNTDOWN_TIME_ADS_FORCED = (2 * 60000)

    const val IS_ADS_ACTIVE = true
}
