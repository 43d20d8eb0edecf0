// Stand-in for Google Mobile Ads' AdRequest: the app sends no targeting, so it carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
