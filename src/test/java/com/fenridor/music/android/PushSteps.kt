package com.fenridor.music.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.fenridor.music.android.infra.accs.HappyShrimpAgooService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Runs the start commands the Agoo stand-in sent (registration, then the messages handed in), as
 * Android starts the service for each.
 */
fun StartDriver.runAgooService() {
    generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == HappyShrimpAgooService::class.java.name }
        .forEach { command ->
            // ServiceController.create() idles the main looper to the end, which the app's frame
            // monitor never lets it reach; the service is attached and run as Android does.
            val service = HappyShrimpAgooService()
            ReflectionHelpers.callInstanceMethod<Any>(service, "attachBaseContext", ClassParameter.from(Context::class.java, app))
            service.onCreate()
            service.onStartCommand(command, 0, 1)
            service.onDestroy()
        }
    idle(100)
}

/**
 * Opens [intent] (to the launcher activity, as a notification or banner tap does) in the running
 * app: the launcher forwards it to MainContentActivity, which takes it as a new intent.
 */
fun StartDriver.openInRunningApp(intent: Intent) {
    val launcher = Robolectric.buildActivity(LaunchEntryActivity::class.java, intent).create().get()
    val forwarded = shadowOf(launcher).nextStartedActivity
    assertEquals(MainContentActivity::class.java.name, forwarded.component?.className)
    controller.newIntent(forwarded)
    idle(100)
}

/** Starts the activity [intent] names (started by the app) and shows it, as [StartDriver.launch] does. */
fun <T : Activity> StartDriver.show(type: Class<T>, intent: Intent): T {
    assertEquals(type.name, intent.component?.className)
    val shown = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get()
    shadowOf(Looper.getMainLooper()).runPaused {
        ReflectionHelpers.setField(shown, "mDecor", shown.window.decorView)
        ReflectionHelpers.callInstanceMethod<Any>(shown, "makeVisible")
    }
    idle(100)
    return shown
}
