package app.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun valuesRoundTripThroughTheAndroidPreferencesFile() {
        val settings = PreferenceStore(context).open("playback", transactional = true)
        settings.putString("quality", "high")
        settings.putInt("volume", 7)

        val file = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
        assertEquals("high", file.getString("quality", null))
        assertEquals(7, PreferenceStore(context).open("playback").getInt("volume", 0))

        settings.remove("quality")
        assertNull(PreferenceStore(context).open("playback").getStringOrNull("quality"))
    }
}
