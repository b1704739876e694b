package com.fenridor.music.android

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import app.privacy.HappyWebView
import org.robolectric.util.ReflectionHelpers

/** The in-app web page's web view, in any window shown, once it is made. */
fun StartDriver.webView(): HappyWebView = await("web view") {
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()
        .flatMap { views(it) }.filterIsInstance<HappyWebView>().lastOrNull()
}
