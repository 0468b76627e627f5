/*
 * Three argument-less callbacks: continue with ads, purchase, or dismiss.
 */
package com.cylerix.econversation.listener

interface PurchasePopupListener {
    fun continueWithAds()
    fun purchase()
    fun dismiss()
}
