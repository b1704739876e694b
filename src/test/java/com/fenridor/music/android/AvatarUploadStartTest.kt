package com.fenridor.music.android

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.content.Intent
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A new avatar picked from the app's photo album (J46): the photo is read, and its upload asks the API for upload
 * credentials. The upload itself then goes to the object store's own host, which the app names itself
 * (app/media/MediaUploader) and which does not answer here, so the app reports the failed upload and keeps the
 * profile unchanged.
 */
@RunWith(RobolectricTestRunner::class)
class AvatarUploadStartTest {
    private val driver = StartDriver()

    @After
    fun tearDown() = driver.close()

    /** The device's photo store as MediaStore's "media" provider lists it: one photo in DCIM/Camera. */
    class PhotoStore : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH))
                .apply { addRow(arrayOf<Any>(7L, "camera", "Camera", "DCIM/Camera/")) }
        override fun getType(uri: Uri): String = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun pickedPhotoUploadAsksForCredentials() {
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        Robolectric.setupContentProvider(PhotoStore::class.java, MediaStore.AUTHORITY)
        shadowOf(driver.app.contentResolver).registerInputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")) {
            ByteArrayInputStream(photo)
        }
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The device is on Wi-Fi (the editor refuses an upload while offline).
        val connectivity = driver.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        })

        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("happyshrimp://page?target=editprofile")))
        driver.click(driver.app.getString(R.string.agree_and_continue))
        driver.signInOnCodeScreen("13800000047")
        driver.clickTag("edit_profile_avatar")
        driver.clickTag("edit_profile_photo_item")
        driver.awaitText(driver.app.getString(R.string.settings_upload_avatar_failed))
        assertTrue("POST /api/v1/media/upload-signature" in driver.server.requests)
        assertFalse("PATCH /api/v1/user/profile" in driver.server.requests)
    }
}
