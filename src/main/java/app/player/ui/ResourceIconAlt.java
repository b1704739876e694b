/*
 * Second resource-based icon for the now-playing action sheet, drawn the same way as ResourceIcon:
 * same drawable, colour, size 25 and TintedIcon call. The two bodies differ only in the group key
 * used for tracing and for their wrappers in NowPlayingActionSheetComposables. Unchanged calls
 * skip through skipToGroupEnd.
 */
package app.player.ui;

import app.resources.DrawableIds;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ResourceIconAlt implements Function2 {
    public static final ResourceIconAlt INSTANCE = new ResourceIconAlt();

    ResourceIconAlt() {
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
            ComposerKt.traceEventStart(870538027, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$NowPlayingActionSheetKt.lambda$870538027.<anonymous> (NowPlayingActionSheet.kt:388)");
        }
        // painterResource takes the composer passed in, which ties loading the drawable to this
        // composition group.
        Painter painterResource = PainterResources_androidKt.painterResource(DrawableIds.actionSheetIcon, composer, 0);
        long Color = ColorKt.Color(4279308564L);
        // As in ResourceIcon, this uses a null content description and size 25 through sizeDp.
        NowPlayingActionSheetKtKt.TintedIcon(painterResource, null, NowPlayingActionSheetKtKt.sizeDp(Modifier.Companion, 25f), Color, composer, 3504);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
