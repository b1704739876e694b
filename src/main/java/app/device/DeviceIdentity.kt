package app.device

import android.content.ContentResolver
import android.os.Build
import android.provider.Settings

/** The device's model, Android release and secure settings, as read for the device fingerprint. */
object DeviceIdentity {
    fun getModel(): String? = Build.MODEL

    fun getOsRelease(): String? = Build.VERSION.RELEASE

    fun getSecureString(resolver: ContentResolver, name: String): String? = Settings.Secure.getString(resolver, name)
}
