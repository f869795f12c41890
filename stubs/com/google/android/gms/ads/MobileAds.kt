// Stand-in for the Google Mobile Ads SDK: the ad service is not rebuilt here. It reports the
// initialization as done at once.
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // The listener runs at once and with no argument, while the SDK calls it later and passes
        // an InitializationStatus.
        listener.onInitializationComplete()
    }
}
