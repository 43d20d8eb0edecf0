/*
 * Replaces a Google banner that failed to load with an AppLovin MAX banner in the same
 * ConstraintLayout, and pins whichever banner is showing to the parent's bottom, left and right
 * edges. It reads and writes the activity's public adView and maxAdView fields. On failure it
 * removes and clears adView before building the MAX view. onAdLoaded depends on adView still being
 * set and already added to the layout, which SearchActivity.loadBannerAd does before attaching
 * this listener.
 */
package com.seltaria.ovenrecipes

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import dil.cook_recipe.R

class BannerAdListener(
    private val layout: ConstraintLayout,
    private val activity: SearchActivity
) : AdListener() {
    /**
     * The Google view is detached and nulled first, so the layout never holds both banners. The
     * MAX view is then built from the appLovinBanner unit id and is full width by banner_height
     * pixels.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        layout.removeView(activity.adView)
        activity.adView = null
        activity.maxAdView =
            MaxAdView(activity.getString(R.string.appLovinBanner), activity.getActivityContext())
        val adView = activity.maxAdView
        // ConstraintSet.connect addresses views by id, so the new view needs a generated id before
        // any constraint can target it.
        adView!!.id = View.generateViewId()
        val heightPx =
            activity.resources.getDimensionPixelSize(R.dimen.banner_height)
        activity.maxAdView?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx
        )
        adView.setBackgroundColor(
            ContextCompat.getColor(
                activity.getActivityContext(),
                R.color.whiteBackgroundMain
            )
        )
        layout.addView(activity.maxAdView)
        val constraintSet = ConstraintSet()
        // Cloning after addView copies the current constraints of every child, including the new
        // view, so only the three connections below change when the set is applied.
        constraintSet.clone(layout)
        constraintSet.connect(
            adView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM, 0
        )
        constraintSet.connect(
            adView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT, 0
        )
        constraintSet.connect(
            adView.id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            0
        )

        constraintSet.applyTo(layout)
        // The ad is loaded only after the view is attached and constrained, so it appears already
        // anchored at the bottom.
        adView.loadAd()
        super.onAdFailedToLoad(loadAdError)
    }

    /**
     * Anchors the Google banner only once it has content. Until then it sits in mainLayout without
     * these constraints.
     */
    override fun onAdLoaded() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        constraintSet.connect(
            activity.adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM, 0
        )
        constraintSet.connect(
            activity.adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT, 0
        )
        constraintSet.connect(
            activity.adView!!.id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            0
        )
        constraintSet.applyTo(layout)
    }
}
