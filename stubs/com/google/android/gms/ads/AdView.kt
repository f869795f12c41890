// Stand-in for the Google Mobile Ads SDK's banner: an empty view that keeps the request it was
// asked to load and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        // This loadAd only keeps the request, while the SDK's AdView sends it off to fetch and
        // show an ad.
        this.request = request
    }
}
