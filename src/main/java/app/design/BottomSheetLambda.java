/*
 * Composable body that draws the bottom sheet drag handle by calling BottomSheetKt.HHDragHandle,
 * with Compose trace events around it while tracing is active. One shared INSTANCE is reached
 * through Function2.invoke, which passes on a Composer and an int changed bitmask.
 */
package app.design;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class BottomSheetLambda implements Function2 {

    public static final BottomSheetLambda INSTANCE = new BottomSheetLambda();

    BottomSheetLambda() {
    }

    public final void content(Composer composer, int changed) {
        // When the low two bits of changed equal 2 and the composer reports that it may skip, the
        // whole group is skipped and nothing is emitted.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1495979771, changed, -1, "com.example.music.android.core.design.ComposableSingletons\u0024HHBottomSheetKt.lambda\u0024-1495979771.<anonymous> (HHBottomSheet.kt:180)");
        }
        BottomSheetKt.HHDragHandle(composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }


    @Override
    public Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }
}
