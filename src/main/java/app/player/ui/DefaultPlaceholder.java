/*
 * Supplies a composable body that draws nothing. When called, it either skips because the caller
 * reports nothing changed, or it opens and closes a trace section with no UI emitted between them.
 * RecommendationContentComposables wraps the shared INSTANCE as its default placeholder lambda.
 */
package app.player.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class DefaultPlaceholder implements Function2 {
    public static final DefaultPlaceholder INSTANCE = new DefaultPlaceholder();

    DefaultPlaceholder() {
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int i) {
        // When the low two bits of the change mask equal 2 and the composer allows skipping, the
        // whole group is skipped.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2038697486, i, -1, "com.fenridor.music.android.feature.player.ui.ComposableSingletons$RecommendationContentKt.lambda$-2038697486.<anonymous> (RecommendationContent.kt:362)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
