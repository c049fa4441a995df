/*
 * Logs each failed ad load under the project list activity's tag; other callbacks keep AdListener
 * defaults.
 */
package com.sylador.pixelmotion.activity.projectlist

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class AdFailedListener : AdListener() {
    override fun onAdFailedToLoad(e: LoadAdError) {
        Log.e(ProjectListActivity.TAG, "onAdFailedToLoad: $e")
    }
}
