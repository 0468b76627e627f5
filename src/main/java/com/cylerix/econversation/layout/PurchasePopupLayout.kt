/*
 * Builds the body of a purchase prompt by inflating a layout into this LinearLayout and wiring its
 * buttons to a PurchasePopupListener. Construction runs init and then setup, in that order,
 * because setup looks up child views that exist only after inflation. The description text and the
 * purchase-button label each switch on LocationController.isHighLivingStandards. Each click
 * handler calls dismiss on the listener first; Continue then calls continueWithAds and Purchase
 * calls purchase.
 */
package com.cylerix.econversation.layout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.cylerix.econversation.R
import com.cylerix.econversation.controller.LocationController
import com.cylerix.econversation.listener.PurchasePopupListener
import com.cylerix.jporolibs.widget.AutoResizeTextViewCustomFont as AutoResizeWithFontTextView
import com.cylerix.jporolibs.widget.TextViewCustomFont

class PurchasePopupLayout @JvmOverloads constructor(
  private val mContext: Context,
  private val handler: PurchasePopupListener
) : LinearLayout(mContext) {

    private var view: View? = null

    init {
        this.init()
        this.setup()
    }

    internal fun init() {
        val inflate = LayoutInflater.from(mContext)
        // Passing this as the root attaches the inflated views as children, so findViewById in
        // setup can find them.
        view = inflate.inflate(R.layout.layout_purchase_popup, this)
    }

    internal fun setup() {
        findViewById<TextViewCustomFont>(R.id.tvDescription)
                .setText(if (LocationController.isHighLivingStandards(context)) R.string.text_repquest_purchase2 else R.string.text_repquest_purchase)
        findViewById<AutoResizeWithFontTextView>(R.id.vPurchase).setText(if (LocationController.isHighLivingStandards(context)) R.string.btn_remove_ads2 else R.string.btn_remove_ads)
        findViewById<ImageView>(R.id.ivCancel).setOnClickListener { handler.dismiss() }
        findViewById<AutoResizeWithFontTextView>(R.id.vContinue).setOnClickListener {
            handler.dismiss()
            handler.continueWithAds()
        }
        findViewById<AutoResizeWithFontTextView>(R.id.vPurchase).setOnClickListener {
            handler.dismiss()
            handler.purchase()
        }
    }
}
