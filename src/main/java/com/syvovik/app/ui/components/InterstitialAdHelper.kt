package com.syvovik.app.ui.components

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads one interstitial ad and shows it; with no loaded ad, showAd goes straight to onAdDismissed.
 */
class InterstitialAdHelper(private val context: Context) {
    private var ad: InterstitialAd? = null

    fun loadAd(adUnitId: String) {
        InterstitialAd.load(context, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) { ad = interstitialAd }
            override fun onAdFailedToLoad(loadAdError: LoadAdError) { ad = null }
        })
    }

    fun showAd(activity: Activity, onAdDismissed: () -> Unit) {
        val loaded = ad ?: return onAdDismissed()
        loaded.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { ad = null; onAdDismissed() }
        }
        loaded.show(activity)
    }
}
