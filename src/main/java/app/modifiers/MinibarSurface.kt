package app.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics

/** Marks the node that hosts the mini player bar, like the developer interaction markers in dialog. */
private val MinibarSurfaceKey = SemanticsPropertyKey<Boolean>("MinibarSurface")

/**
 * Tags the minibar's surface in the semantics tree so tools can find the bar's bounds; it does not
 * change drawing or layout.
 */
fun Modifier.minibarSurface(): Modifier = semantics { set(MinibarSurfaceKey, true) }
