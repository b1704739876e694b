/*
 * Carries a WebView load failure's numeric code and text description.
 */
package app.privacy

data class WebPageLoadError(val code: Int, val description: String)
