/*
 * Holds one composable lambda that wraps BottomSheetLambda.INSTANCE under key -1495979771, the
 * same key its trace uses. It is built once at class load, and getBottomSheetLambda returns that
 * same object each time.
 */
package app.design;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/**
 * Stable composable lambdas to reduce allocations and recompositions.
 */

public final class BottomSheetSingletons {

    public static final BottomSheetSingletons INSTANCE = new BottomSheetSingletons();

    private static Function2 bottomSheetLambda = ComposableLambdaKt.composableLambdaInstance(-1495979771, false, BottomSheetLambda.INSTANCE);

    public final Function2 getBottomSheetLambda() {
        return bottomSheetLambda;
    }
}
