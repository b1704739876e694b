/*
 * Initializes the shared DeviceInfoProvider, then logs the app version and a masked device id.
 */
package app.devicephone

import android.content.Context
import android.util.Log

fun initialize(context: Context, appVersion: String) {
    val provider = DeviceInfoProvider
    provider.initialize(context, appVersion)
    // take(8) keeps at most eight characters, so a shorter id prints whole before the mask.
    Log.i(
        "DeviceInfoProvider",
        "initialized: appVersion=$appVersion, deviceId=${provider.getDeviceInfo().deviceId.take(8)}***",
    )
}
