package com.fenridor.music.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.media.ImageReader
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import apistub.ApiStubServer
import app.AppServices
import app.devicephone.SessionState
import app.storage.PreferenceStore
import com.fenridor.music.android.feature.player.music.MusicService
import hostkeystore.HostAndroidKeyStore
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the program as the start command does and drives it as a user would: the API stand-in on
 * loopback with the endpoint setting pointing at it, the manifest's MAIN/LAUNCHER activity and its
 * forward intent to MainContentActivity, consent, and sign-in by SMS code. Finds and clicks nodes by
 * their text or test tag, types into fields, runs the main looper, reads the texts on screen and
 * takes screenshots (under target/screenshots/).
 *
 * The looper is advanced a fixed step at a time (never idled to the end), because the app's frame
 * monitor asks for a new frame on every frame.
 */
class StartDriver(val server: ApiStubServer = ApiStubServer()) {
    val app: HappyShrimpApplication = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<MainContentActivity>
    val activity: MainContentActivity get() = controller.get()

    init {
        // Each frame moves the clock on by 16 ms, as a display would.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        HostAndroidKeyStore.install()
        server.start()
        PreferenceStore(app).preferences("happyshrimp.debug", enableEncryption = true).apply {
            putString("debug.endpoint.selected", "CUSTOM")
            putString("debug.endpoint.customUrl", server.baseUrl)
        }
        // The host binds the player's MediaSessionService as Android would.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    /**
     * Launches the activity the manifest gives for [intent] (MAIN/LAUNCHER, or a link to view) and
     * follows its forward intent.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): StartDriver {
        val launch = intent.setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        val launcher = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java),
            launch.setClassName(app, info.name)).create().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainContentActivity::class.java.name, next.component?.className)
        controller = Robolectric.buildActivity(MainContentActivity::class.java, next).create().start().postCreate(null).resume()
        // As ActivityController.visible(), without its idle to the end, which a running frame
        // monitor never reaches (a later start in the same process).
        shadowOf(Looper.getMainLooper()).runPaused {
            ReflectionHelpers.setField(activity, "mDecor", activity.window.decorView)
            ReflectionHelpers.callInstanceMethod<Any>(activity, "makeVisible")
        }
        idle(100)
        controller.topActivityResumed(true)
        return this
    }

    /** The start as a guest: launch, consent, then the sign-in page's "skip". */
    fun startAsGuest() {
        launch()
        click(app.getString(R.string.agree_and_continue))
        clickTag("auth_skip")
    }

    /** The start signed in: launch, consent, then the code sign-in with [phone]. */
    fun startSignedIn(phone: String) {
        launch()
        click(app.getString(R.string.agree_and_continue))
        signInOnCodeScreen(phone)
        // A user goes on once signed in and the signed-in shell has settled.
        await("signed in") { AppServices.authRepository.sessionState.value as? SessionState.Granted }
        idle(1000)
    }

    /** Types [phone], asks for a code, and types the code the stand-in made for it. */
    fun signInOnCodeScreen(phone: String) {
        typeTag("auth_phone_input", phone)
        clickTag("auth_phone_agreement")
        clickTag("auth_phone_continue")
        // The code screen submits the code once all six digits are in.
        typeTag("auth_otp_code_input", await("SMS code") { server.lastCode(phone) })
    }

    /**
     * Runs the main looper's tasks, in time order, until the clock has moved on by [millis]. Tasks are
     * run one at a time rather than idled to the end: the app's frame monitor asks for the next frame
     * on each frame, so the looper is never idle while it runs.
     */
    fun idle(millis: Long = 16) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
                break
            }
            if (next > SystemClock.uptimeMillis()) ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()))
            looper.runOneTask()
        }
        // Lays out what was composed, as the compose test rule does when it waits for idle; a frame
        // whose draw is held back does not reach Compose's layout here.
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Runs frames until [value] gives non-null (at most 30 s of real time), and returns it. */
    fun <T : Any> await(what: String = "condition", value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            idle(16)
            Thread.sleep(1)
        }
        throw AssertionError("Timed out waiting for $what; on screen: ${texts()}")
    }

    fun awaitText(text: String) = await("\"$text\"") { text.takeIf { t -> texts().any { t in it } } }

    fun awaitTag(tag: String): SemanticsNode = await("tag $tag") { nodes().lastOrNull { tagOf(it) == tag } }

    /** Compose roots of every window shown (the activity's, dialogs', sheets' and popups'). */
    private fun roots(): List<RootForTest> =
        if (::controller.isInitialized) windowViews().flatMap { views(it) }.filterIsInstance<RootForTest>() else emptyList()

    private fun windowViews(): List<View> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()

    fun nodes(): List<SemanticsNode> = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    fun texts(): List<String> = nodes().flatMap { textOf(it) }

    fun tags(): List<String> = nodes().mapNotNull { tagOf(it) }

    /** The nodes tagged [tag]. */
    fun tagged(tag: String): List<SemanticsNode> = nodes().filter { tagOf(it) == tag }

    /** The texts shown in [node] and its children. */
    fun textsIn(node: SemanticsNode): List<String> = all(node).flatMap { textOf(it) }

    /** Clicks the innermost clickable node that shows [text] itself or in a child. */
    fun click(text: String) {
        val target = await("clickable \"$text\"") {
            nodes().lastOrNull { node -> clickable(node) && all(node).any { n -> textOf(n).any { text in it } } }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle(100)
    }

    /** Clicks the node tagged [tag], or the nearest clickable node inside it. */
    fun clickTag(tag: String) {
        val node = awaitTag(tag)
        val target = if (clickable(node)) node else all(node).first { clickable(it) }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle(100)
    }

    /** Types [value] into the text field tagged [tag] (or the field inside it). */
    fun typeTag(tag: String, value: String) {
        // A field takes text only while it is enabled.
        val field = await("editable $tag") {
            nodes().lastOrNull { tagOf(it) == tag }?.let { n -> all(n).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle(100)
    }

    /** The root view of the window that shows the node tagged [tag] (a sheet or dialog has a window of its own). */
    fun windowOf(tag: String): View = await("window of $tag") {
        windowViews().lastOrNull { w -> views(w).filterIsInstance<RootForTest>().any { r -> all(r.semanticsOwner.unmergedRootSemanticsNode).any { tagOf(it) == tag } } }
    }

    /**
     * Drags a finger over [window] (the activity's, unless given) from ([fromX], [fromY]) to ([toX], [toY]),
     * given as fractions of its width and height, in [millis], a move each frame, and lifts it.
     */
    fun swipe(fromX: Float, fromY: Float, toX: Float, toY: Float, millis: Long = 240, window: View = activity.window.decorView) {
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int, f: Float) = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
            (fromX + (toX - fromX) * f) * window.width, (fromY + (toY - fromY) * f) * window.height, 0).also {
            window.dispatchTouchEvent(it)
            it.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        val steps = (millis / 16).toInt()
        for (step in 1..steps) {
            idle(16)
            touch(MotionEvent.ACTION_MOVE, step.toFloat() / steps)
        }
        touch(MotionEvent.ACTION_UP, 1f)
        idle(1000)
    }

    /**
     * Draws the activity's window and each window shown over it (dialogs, sheets, popups), in order,
     * through the hardware renderer as a device does (the blur of the mini player draws only there).
     */
    fun screenshot(name: String): File {
        val view = activity.window.decorView
        val (width, height) = view.width.coerceAtLeast(1) to view.height.coerceAtLeast(1)
        val node = RenderNode(name).apply { setPosition(0, 0, width, height) }
        val canvas = node.beginRecording()
        windowViews().filter { it.isShown && it.width > 0 }.forEach { window ->
            val params = window.layoutParams as? WindowManager.LayoutParams
            if (window !== view && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        node.endRecording()
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        val renderer = HardwareRenderer().apply { setSurface(reader.surface); setContentRoot(node) }
        renderer.createRenderRequest().syncAndDraw()
        val image = reader.acquireNextImage()
        val plane = image.planes[0]
        val rows = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
        rows.copyPixelsFromBuffer(plane.buffer)
        val bitmap = Bitmap.createBitmap(rows, 0, 0, width, height)
        image.close()
        renderer.destroy()
        reader.close()
        val file = File("target/screenshots/$name.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.close()
    }

    /** A node a user can tap: it has a click action and is not disabled. */
    private fun clickable(n: SemanticsNode) =
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Disabled) == null

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun tagOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.TestTag)

    private fun textOf(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
}
