package app.design

import androidx.compose.foundation.shape.RoundedCornerShape

/** Shapes the screens share. */
object AppShapes {
    /** The app's default shape, fully rounded ends (see ShapeDefaults). */
    val defaultShape: RoundedCornerShape = ShapeDefaults.INSTANCE.defaultShape

    /** Fully rounded ends, for chips and capsule buttons. */
    val pill: RoundedCornerShape = RoundedCornerShape(50)
}
