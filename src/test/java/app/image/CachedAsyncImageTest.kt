/*
 * Renders CachedAsyncImage in Compose under Robolectric and records each request it makes through
 * an Interceptor on the singleton Coil ImageLoader. Every request is answered with an ErrorResult,
 * and the test waits for two requests before comparing their data and cache keys. The mdpi screen
 * makes one dp equal one pixel, so the 120.dp box measures 120 pixels.
 */
package app.image

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageResult
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(DelicateCoilApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class CachedAsyncImageTest {
    @get:Rule
    val compose = createComposeRule()

    /** data, memory cache key and disk cache key of every request that reached the loader. */
    private val seen = Collections.synchronizedList(mutableListOf<Triple<String, String?, String?>>())

    /**
     * Logs each request and fails it without calling chain.proceed, so no fetch is attempted and
     * the record holds only what CachedAsyncImage asked for.
     */
    private val recorder = object : Interceptor {
        override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
            val request = chain.request
            seen += Triple(request.data.toString(), request.memoryCacheKey, request.diskCacheKey)
            return ErrorResult(null, request, IllegalStateException("no network in tests"))
        }
    }

    /**
     * SingletonImageLoader keeps its loader for the whole process, so resetting it stops the
     * recording loader from leaking into later tests.
     */
    @After
    fun resetLoader() = SingletonImageLoader.reset()

    @Test
    fun coverRequestReachesTheLoaderWithItsSizedCacheKeys() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // setUnsafe replaces the process-wide loader, which is why DelicateCoilApi is opted into.
        SingletonImageLoader.setUnsafe(
            ImageLoader.Builder(context).components { add(recorder) }.build(),
        )
        compose.setContent {
            CachedAsyncImage(
                url = " https://cdn.imagehost.example/covers/7.jpg?token=abc ",
                cacheNamespace = "song-cover",
                cacheKey = "song-7",
                contentDescription = null,
                modifier = Modifier.size(120.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // The cover and its placeholder make two requests, and the set comparison below does not
        // depend on which arrives first; waitUntil gives up after five seconds.
        compose.waitUntil(5_000L) { seen.size >= 2 }

        // The shared key prefix is a versioned tag, the namespace, the caller's key and the url
        // without its query, and each request appends its own suffix.
        val key = "hh-image-v1|song-cover|song-7|https://cdn.imagehost.example/covers/7.jpg"
        // The full url with its token is sent, but the keys leave the token out, so a new token
        // maps to the same cache entry. The 120-pixel size shows up both in w_120,h_120 and in the
        // crop-120x120 suffix.
        assertEquals(
            setOf(
                // The cover at its measured size, from the CDN's resized variant.
                Triple(
                    "https://cdn.imagehost.example/covers/7.jpg?token=abc" +
                        "&x-oss-process=image/resize,m_fill,w_120,h_120/quality,q_80/format,webp",
                    "$key|crop-120x120",
                    "$key|crop-120x120",
                ),
                // Its 32px blur placeholder, under its own key.
                Triple(
                    "https://cdn.imagehost.example/covers/7.jpg?token=abc" +
                        "&x-oss-process=image/resize,m_fill,w_32,h_32/quality,q_30/format,webp",
                    "$key|blur-32",
                    "$key|blur-32",
                ),
            ),
            seen.toSet(),
        )
    }
}
