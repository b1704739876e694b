/*
 * Draws an action-sheet icon from a drawable resource instead of an IconType. content loads
 * DrawableIds.actionSheetIcon as a Painter, picks a fixed colour and hands both to TintedIcon,
 * sized to 25 through sizeDp. As in the other icon bodies, an unchanged call skips the group, and
 * trace events bracket the draw only while tracing runs.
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

final class ResourceIcon implements Function2 {
    public static final ResourceIcon INSTANCE = new ResourceIcon();

    ResourceIcon() {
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
            ComposerKt.traceEventStart(1502430621, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$NowPlayingActionSheetKt.lambda$1502430621.<anonymous> (NowPlayingActionSheet.kt:404)");
        }
        // painterResource takes the composer, so the painter is fetched inside this composable
        // body rather than held on the singleton.
        Painter painterResource = PainterResources_androidKt.painterResource(DrawableIds.actionSheetIcon, composer, 0);
        // This is the same colour literal that the AppIcon-based icons use.
        long Color = ColorKt.Color(4279308564L);
        // A null content description makes this icon decorative, so accessibility services
        // announce nothing for it. The trailing int is the change mask for TintedIcon's parameters.
        NowPlayingActionSheetKtKt.TintedIcon(painterResource, null, NowPlayingActionSheetKtKt.sizeDp(Modifier.Companion, 25f), Color, composer, 3504);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
