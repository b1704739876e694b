/*
 * Composable body that draws the download icon of the now-playing action sheet through AppIcon. It
 * skips when nothing changed, and it wraps the draw in a trace section while tracing runs.
 * NowPlayingActionSheetComposables wraps INSTANCE under the same key that this body passes to
 * traceEventStart.
 */
package app.player.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.design.AppComponentsKt;
import app.design.IconType;

final class DownloadIcon implements Function2 {
    public static final DownloadIcon INSTANCE = new DownloadIcon();

    DownloadIcon() {
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1135610676, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$NowPlayingActionSheetKt.lambda$1135610676.<anonymous> (NowPlayingActionSheet.kt:380)");
        }
        // Size 25 and this colour literal match ReferenceIcon and RemixIcon, so the three icons
        // differ only by IconType.
        AppComponentsKt.AppIcon(IconType.Download, 25f, null, ColorKt.Color(4279308564L), false, composer, 3126, 20);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
