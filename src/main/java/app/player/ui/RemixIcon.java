/*
 * Draws the remix icon for the now-playing action sheet. invoke unboxes the change mask from its
 * Number argument and forwards it to content, which either skips or calls AppIcon with
 * IconType.Remix between optional trace events.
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

final class RemixIcon implements Function2 {
    public static final RemixIcon INSTANCE = new RemixIcon();

    RemixIcon() {
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        // The second argument must be a Number, and anything else fails the cast.
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(591167087, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$NowPlayingActionSheetKt.lambda$591167087.<anonymous> (NowPlayingActionSheet.kt:352)");
        }
        // This call shares size 25, the colour and the trailing ints with ReferenceIcon and
        // DownloadIcon.
        AppComponentsKt.AppIcon(IconType.Remix, 25f, null, ColorKt.Color(4279308564L), false, composer, 3126, 20);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
