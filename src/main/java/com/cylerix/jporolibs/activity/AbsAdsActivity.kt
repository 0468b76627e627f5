/*
 * Gates two kinds of interruption, app suggestions and popup ads, behind a purchase check, an
 * opt-out flag and cooldown timers. The timestamps live in the companion object, so every subclass
 * in the process shares one cooldown: a suggestion shown on one screen also holds back popups on
 * the next. Subclasses decide eligibility through the abstract hooks, and popupNow does the actual
 * showing.
 */
package com.cylerix.jporolibs.activity

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.cylerix.jporolibs.def.PORODefs
import com.cylerix.jporolibs.suggestion.SuggestionController

abstract class AbsAdsActivity : PurchaseActivity() {
    companion object {
        private var lastSuggestDate: Long = 0
        private var lastPopupAds: Long = 0
        var isIgnoredPopup = false
        private var isShowRating = false
    }

    private var ratingDialog: MaterialDialog? = null

    override fun onDestroy() {
        // Leaving a screen is a chance for a popup, but only when isPopupAds allows it, since this
        // call is not forced.
        showPopupAds(false, true)
        super.onDestroy()
    }

    abstract fun isSuggest(): Boolean

    abstract fun isPopupAds(): Boolean

    abstract fun popupNow(): Boolean

    fun showSuggest(isBackPressed: Boolean, isForced: Boolean, view: View? = null): Boolean {
        if (isSuggest() || isForced) {
            if (!isPurchased && !isIgnoredPopup) {
                if (System.currentTimeMillis() - lastSuggestDate < PORODefs.COUNTDOWN_TIME_SUGGESTION) return false
                // Example: a popup shown one minute ago blocks a suggestion for one more minute.
                if (System.currentTimeMillis() - lastPopupAds < PORODefs.COUNTDOWN_TIME_POPUP) return false
                if (view != null && SuggestionController.showPurhcaseRequest(this, view) && !isBackPressed) return true
                if (SuggestionController.suggest(this, isBackPressed)) {
                    lastSuggestDate = System.currentTimeMillis()
                    return true
                }
            }
        }

        return false
    }

    fun showPopupAds(isForced: Boolean, isInActivityDestroyed: Boolean = false): Boolean {
        if (isPopupAds() || isForced) {
            if (!isPurchased && !isIgnoredPopup) {
                if (System.currentTimeMillis() - lastSuggestDate < PORODefs.COUNTDOWN_TIME_POPUP) return false
                if (System.currentTimeMillis() - lastPopupAds < PORODefs.COUNTDOWN_TIME_POPUP) return false
                if (popupNow()) {
                    lastPopupAds = System.currentTimeMillis()
                    return true
                }
            }
        }

        return false
    }
}
