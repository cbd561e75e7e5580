// Stand-in for Google Mobile Ads (com.google.android.gms.ads): ad services are not rebuilt here, so
// initialize does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}
