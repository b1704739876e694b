package app.privacy

import android.content.Intent

/** Page events HappyWebView reports to the screen that hosts it. */
interface WebEventListener {
    /** A main-frame navigation to [url] started. */
    fun onLoadStart(url: String?)

    /** The page at [url] finished loading; [pageTitle] is the view's title at that moment. */
    fun onLoadFinished(url: String?, pageTitle: String?)

    /** The main frame failed to load, or the URL was refused. */
    fun onLoadFailed(error: WebPageLoadError)

    /** Load progress from 0 to 1. */
    fun onProgressChanged(value: Float)

    /** The page reported a non-blank title. */
    fun onPageTitle(titleValue: String)

    /** The page navigated to an app-scheme URI, which is not loaded. */
    fun onOpenUri(uri: String)

    /** The first frame with content has been drawn, so the loading cover can go. */
    fun onShowSpinner()

    /** Launches the file chooser [intent]; true when it was launched and a result will follow. */
    fun onStartActivity(intent: Intent): Boolean
}
