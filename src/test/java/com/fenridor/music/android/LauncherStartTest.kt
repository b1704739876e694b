package com.fenridor.music.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.media3.session.MediaSessionService
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.device2.ConsentStore
import com.fenridor.music.android.feature.player.music.MusicService
import hostkeystore.HostAndroidKeyStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The program's start, as a user meets it: the manifest's MAIN/LAUNCHER activity forwards to
 * MainContentActivity, which shows the splash and then the consent dialog; agreeing grants consent.
 * Prints the texts on screen and writes a screenshot (target/screenshots/start.png);
 * `mvn -B -o test -Dtest=LauncherStartTest` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStartTest {
    private val app = ApplicationProvider.getApplicationContext<HappyShrimpApplication>()

    @Test
    fun launcherShowsTheConsentDialogAndAgreeGrantsConsent() {
        HostAndroidKeyStore.install()
        // The host binds the player's MediaSessionService as Android would.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        val launcher = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java),
            launch.setClassName(app, info.name)).create().get()
        // It forwards in onCreate and finishes; its splash stays until then, so it is never drawn.
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainContentActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainContentActivity::class.java, next).setup().get()

        val agree = app.getString(R.string.agree_and_continue)
        val consent = awaitTexts(main) { agree in it }
        println("LauncherStartTest: ${info.name} -> ${main.javaClass.name}: $consent")
        assertTrue(app.getString(R.string.privacy_consent_title) in consent)
        assertFalse(ConsentStore.isConsented())

        click(main, agree)
        // Agreeing grants consent at once; the post-consent start-up then runs (PostConsentStartupTest).
        assertTrue(ConsentStore.isConsented())
        screenshot(main, File("target/screenshots/start.png"))
    }

    /** Runs the main looper a frame at a time until the screen's texts pass [done], for at most 60 s. */
    private fun awaitTexts(activity: Activity, done: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 60_000
        var texts = texts(activity)
        while (!done(texts) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
            texts = texts(activity)
        }
        return texts
    }

    private fun nodes(activity: Activity): List<SemanticsNode> =
        views(activity.window.decorView).filterIsInstance<RootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    private fun texts(activity: Activity): List<String> = nodes(activity).flatMap { textOf(it) }

    /** Clicks the innermost clickable node that shows [text] itself or in a child. */
    private fun click(activity: Activity, text: String) {
        val target = nodes(activity).last { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && all(node).any { text in textOf(it) }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
