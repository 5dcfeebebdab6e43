// Stand-in for the Google Mobile Ads SDK (AdMob), which never fills: only the members InterstitialAdHelper calls.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

class LoadAdError(val code: Int, val message: String, val domain: String)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}
