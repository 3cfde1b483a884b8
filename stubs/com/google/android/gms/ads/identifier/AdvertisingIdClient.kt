// Stand-in for Google Play services' advertising id client, an ad service that is not rebuilt here.
// It answers as a device whose user limited ad tracking: the zeroed id, with the limit set.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info("00000000-0000-0000-0000-000000000000", true)
}
