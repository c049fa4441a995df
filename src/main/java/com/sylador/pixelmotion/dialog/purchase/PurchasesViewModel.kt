/*
 * Gates premium features behind three unlock paths: a one-time in-app purchase of "version_plus",
 * a rewarded video ad, or a promo unlock. Whether any path applies is published through the
 * purchaseState LiveData. Construction seeds that flag from the app config, builds the billing
 * client with this object as purchase listener, and preloads a rewarded ad only while nothing has
 * unlocked the app. connectBilling must run before a purchase can start, because only a successful
 * setup in billingListener restores owned purchases and loads the product details that getPrice
 * and launchPurchaseFlow depend on. Fresh purchase results and restored purchases both pass
 * through handlePurchases, which updates the config and acknowledges new purchases.
 */
package com.sylador.pixelmotion.dialog.purchase

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.sylador.pixelmotion.PMApp
import com.sylador.pixelmotion.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.di.BaseViewModel

class PurchasesViewModel(context: Application) : BaseViewModel(), PurchasesUpdatedListener {
    private val app: Application = context
    /**
     * Set only by billingListener after a successful product query. While null, getPrice returns
     * null and launchPurchaseFlow returns false.
     */
    private var skuDetails: SkuDetails? = null
    /**
     * A loaded ad that can be shown once. It is cleared on load failure and as soon as it is
     * shown, and nothing here loads another, so a second showRewardedAd shows the failure toast.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Reconnect attempts left after a service disconnect. Each connectBilling call resets it, so
     * one call allows at most three automatic reconnects.
     */
    private var retryCount = 3
    /**
     * True when any unlock path applies. Outside code can observe it, but only this class writes
     * it.
     */
    var purchaseState: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
        private set

    private lateinit var billingClient: BillingClient

    init {
        purchaseState.value = PMApp.getInstance().config.isUnlocked
        billingClient = BillingClient.newBuilder(PMApp.getInstance())
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The ad is only worth loading for a user who is still locked and has not already earned
        // the ad unlock.
        if (!(purchaseState.value!!) && !PMApp.getInstance().config.isUnlockedByVideoAd) {
            val adRequest: AdRequest = AdRequest.Builder().build()
            RewardedAd.load(
                PMApp.getInstance(),
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.e(TAG, adError.message)
                        rewardedAd = null
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                    }
                })
        }
    }

    /**
     * Only PURCHASED entries count, so pending purchases are neither granted nor acknowledged.
     * Example: a list holding one pending "version_plus" leaves isPremium false and ends in the
     * else-branch below.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        var isPremium = false
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                for (product in purchase.skus) {
                    when (product) {
                        "version_plus" -> {
                            purchaseState.postValue(true)
                            PMApp.getInstance().config.setPlusVersionAvailable(true)
                            isPremium = true
                        }

                        else -> {
                        }

                    }
                }

                // Every owned entry that is not yet acknowledged gets acknowledged, whatever its
                // product. The callback only logs the response code, so a failed acknowledgement
                // is not retried from here.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams
                    ) { billingResult: BillingResult ->
                        Log.i(TAG, "acknowledgePurchase result: " + billingResult.responseCode)
                    }
                }
            }
        }

        // With no owned "version_plus", the plus flag is always cleared, but the visible unlock
        // survives a promo or video unlock. Example: promo used and an empty list means
        // purchaseState stays true while plus becomes false.
        if (!isPremium) {
            val config = PMApp.getInstance().config
            if (!(config.isPromoCodeUsed) && !config.isUnlockedByVideoAd) {
                purchaseState.setValue(false)
            }
            config.setPlusVersionAvailable(false)
        }
    }

    fun hasSkuDetails(): Boolean {
        return skuDetails != null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Does nothing when the client is already connected. Product details then come from the
     * earlier setup.
     */
    fun connectBilling(editorActivity: Activity) {
        retryCount = 3
        if (!billingClient.isReady) {
            billingClient.startConnection(billingListener)
        }
    }

    fun getPrice(): String? {
        return if (skuDetails != null) skuDetails!!.price else null
    }

    /**
     * Positive, neutral and cancel buttons map to the three user choices. Each action reports its
     * outcome through purchaseState, not through this dialog.
     */
    fun showPurchaseDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.unlock_premium_features)
            .setMessage(R.string.premium_features_description)
            .setPositiveButton(R.string.purchase) { dialog: DialogInterface?, which: Int ->
                this.launchPurchaseFlow(
                    activity
                )
            }
            .setNeutralButton(R.string.earn) { dialog: DialogInterface?, which: Int ->
                this.showRewardedAd(
                    activity
                )
            }
            .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Returns false without showing anything if product details have not loaded or the client is
     * disconnected. A user cancel still counts as true. The purchase outcome arrives later in
     * onPurchasesUpdated.
     */
    fun launchPurchaseFlow(activity: Activity): Boolean {
        skuDetails ?: return false
        if (!billingClient.isReady) {
            return false
        }
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails!!)
            .build()
        val responseCode = billingClient.launchBillingFlow(activity, flowParams)
        Log.i(
            PurchasesViewModel::class.java.simpleName,
            "Purchase response code: ${responseCode.responseCode}"
        )
        return responseCode.responseCode == BillingClient.BillingResponseCode.OK || responseCode.responseCode == BillingClient.BillingResponseCode.USER_CANCELED
    }

    fun showRewardedAd(activity: Activity) {
        if (rewardedAd == null) {
            Toast.makeText(activity, R.string.could_not_show_rewarded_ad, Toast.LENGTH_SHORT).show()
            return
        }
        // The callback is attached before show so the ad reference is dropped the moment it
        // displays, making this ad single-use.
        rewardedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
               Log.i(TAG, "Ad was dismissed.")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(TAG, "Ad failed to show: $adError")
            }

            override fun onAdShowedFullScreenContent() {
                Log.i(TAG, "Ad showed fullscreen content.")
                rewardedAd = null
            }
        }
        // The reward persists the video unlock and posts true, which lets observers unlock even
        // though handlePurchases will later clear only the plus flag.
        rewardedAd!!.show(activity) { rewardItem: RewardItem ->
            val rewardType = rewardItem.type
            Log.i(TAG, "User earned the reward: $rewardType")
            PMApp.getInstance().config.setUnlockedByVideoAd(true)
            purchaseState.postValue(true)
            Toast.makeText(activity, R.string.rewarded_ad_thank_you, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A promo unlock writes the flag synchronously with setValue, so by LiveData's rules this must
     * be called on the main thread.
     */
    fun unlockPremium() {
        PMApp.getInstance().config.setPromoCodeUsed(true)
        purchaseState.value = true
    }

    /**
     * Only an OK result with a non-null list reaches handlePurchases. Cancels are ignored, and
     * every other code is only logged.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        } else {
            Log.i(
                PurchasesViewModel::class.java.simpleName,
                "Purchase response code: ${result.responseCode}"
            )
        }
    }

    /**
     * Drives the post-connection work. After a successful setup, restoring purchases and loading
     * product details run inside scope.
     */
    private val billingListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            Log.d(
                TAG,
                "onBillingSetupFinished responseCode: " + billingResult.responseCode
            )
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                scope.launch {
                    // Re-reads owned in-app purchases on every successful setup, so ownership is
                    // restored after reinstalls. A non-OK result leaves the current state
                    // untouched.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) {
                        responseCode: BillingResult, purchases: List<Purchase> ->
                            if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                                handlePurchases(purchases)
                            }
                    }
                    val productList = mutableListOf(
                        "version_plus"
                    )

                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(productList)
                        .setType(BillingClient.SkuType.INAPP)

                    // The params are built on the IO dispatcher together with the query
                    val skuDetailsResult = withContext(Dispatchers.IO) {
                        billingClient.querySkuDetails(params.build())
                    }
                    val billingResult = skuDetailsResult.billingResult
                    val skuDetailsList = skuDetailsResult.skuDetailsList
                    // Only "version_plus" is stored and other products are ignored. If it is
                    // missing or the query fails, skuDetails keeps its previous value.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        for (details in skuDetailsList) {
                            when (details.sku) {
                                "version_plus" -> {
                                    skuDetails = details
                                }

                            }
                        }
                    }
                }
            }
        }

        // Reconnects with this same listener until retryCount reaches zero. After that the client
        // stays disconnected until connectBilling is called again.
        override fun onBillingServiceDisconnected() {
            Log.d(TAG, "onBillingServiceDisconnected")
            if (retryCount > 0) {
                retryCount--
                billingClient.startConnection(this)
            }
        }
    }

    /**
     * TAG is shared by the logging in this class and its anonymous callbacks.
     */
    companion object {
        val TAG: String = PurchasesViewModel::class.java.simpleName
    }
}
