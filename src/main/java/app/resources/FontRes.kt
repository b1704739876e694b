/*
 * Maps names to R.font ids; @JvmField lets Java read each as a static field.
 */
package app.resources

/**
 * Font resource ids by name.
 */
object FontRes {
    @JvmField val splashCaption: Int = R.font.splash_caption
    @JvmField val appFont: Int = R.font.app_font
    @JvmField val font_rubik: Int = R.font.font_rubik
    @JvmField val font_readexpro_regular: Int = R.font.font_readexpro_regular
}
