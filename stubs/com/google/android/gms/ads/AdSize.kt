// Stand-in for Google Mobile Ads' AdSize: a banner width and height in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {

    override fun toString(): String = "${width}x$height"

    companion object {
        // About 15% of the width, between 50 and 90 dp, and never more than 15% of the screen
        // height in the current orientation (but at least 50).
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val metrics = context.resources.displayMetrics
            val screenHeightDp = (metrics.heightPixels / metrics.density).toInt()
            val height = (width * 15 / 100).coerceIn(50, 90).coerceAtMost(maxOf(50, screenHeightDp * 15 / 100))
            return AdSize(width, height)
        }
    }
}
