// Stand-in for billing-ktx 4.x (com.android.billingclient:billing-ktx): the suspend product query
// over the stand-in BillingClient.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    suspendCoroutine { continuation ->
        querySkuDetailsAsync(params) { billingResult, list ->
            continuation.resume(SkuDetailsResult(billingResult, list))
        }
    }
