/*
 * Composable body for the reference action icon in the now-playing action sheet. It skips when
 * nothing changed, and otherwise draws IconType.Reference through AppIcon, with trace start and
 * end events around the draw only while tracing runs. Its wrapper in
 * NowPlayingActionSheetComposables uses the same key as traceEventStart here.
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

final class ReferenceIcon implements Function2 {
    public static final ReferenceIcon INSTANCE = new ReferenceIcon();

    ReferenceIcon() {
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
            ComposerKt.traceEventStart(1249549966, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$NowPlayingActionSheetKt.lambda$1249549966.<anonymous> (NowPlayingActionSheet.kt:359)");
        }
        // This uses the same size 25 and colour literal as the download and remix icons; only the
        // IconType differs.
        AppComponentsKt.AppIcon(IconType.Reference, 25f, null, ColorKt.Color(4279308564L), false, composer, 3126, 20);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
