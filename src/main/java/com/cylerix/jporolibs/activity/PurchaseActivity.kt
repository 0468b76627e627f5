/*
 * Wraps in-app billing for one product. A subclass supplies purchaseID and purchaseLicenseKey,
 * onCreate builds the billing processor, and purchase starts the flow. Success, including an
 * already-owned item, ends in purchased, which records the flag through AppUtils. isPurchased
 * reads that flag first and only asks the billing processor when it is missing.
 */
package com.cylerix.jporolibs.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.cylerix.jporolibs.util.AppUtils

abstract class PurchaseActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    private var bp: BillingProcessor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a key bp stays null, so isPurchased falls back to the stored flag alone, and
        // purchase, which dereferences bp with !!, must not be called.
        if (purchaseLicenseKey != null)
            bp = BillingProcessor(this, purchaseLicenseKey, this)
    }

    open val purchaseID: String? = null
    open val purchaseLicenseKey: String? = null

    override fun onBillingInitialized() {

    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        purchased()
    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // 7: item already owned
        if (errorCode == 7) purchased()
        // 1: user canceled
        else if (errorCode != 1) {
            if (error != null)
                // Posted to the main looper so the Toast is created on the UI thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Toast.makeText(applicationContext, "error-$errorCode : ${error.message}", Toast.LENGTH_SHORT).show()

                    }
                })
        }
    }

    fun purchase() {
        if (purchaseID != null)
            bp!!.purchase(this, purchaseID)
    }

    val isPurchased: Boolean
        get() {
            if (AppUtils.isPurchased(this))
                return true

            if (bp != null && purchaseID != null)
                // A found transaction is written back through AppUtils, so later checks return
                // from the stored flag without querying billing.
                if (bp!!.getPurchaseTransactionDetails(purchaseID) != null) {
                    AppUtils.purchased(this)
                    return true
                }

            return false
        }

    open fun purchased() {
        AppUtils.purchased(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!bp!!.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }
}
