/*
 * Keeps three shared, untracked composable lambdas for the recommendation content: the header,
 * footer and default placeholders. Each is built once when the class initializes and returned
 * unchanged by its getter.
 */
package app.player.ui;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* compiled from: RecommendationContent.kt */
public final class RecommendationContentComposables {
    public static final RecommendationContentComposables INSTANCE = new RecommendationContentComposables();
    /**
     * Each key equals the key that the wrapped body passes to traceEventStart.
     */
    private static Function2 placeholderHeader = ComposableLambdaKt.composableLambdaInstance(216681032, false, HeaderPlaceholder.INSTANCE);
    private static Function2 placeholderFooter = ComposableLambdaKt.composableLambdaInstance(580003053, false, FooterPlaceholder.INSTANCE);
    private static Function2 placeholderDefault = ComposableLambdaKt.composableLambdaInstance(-2038697486, false, DefaultPlaceholder.INSTANCE);

    public final Function2 getPlaceholderHeader() {
        return placeholderHeader;
    }

    public final Function2 getPlaceholderFooter() {
        return placeholderFooter;
    }

    public final Function2 getPlaceholderDefault() {
        return placeholderDefault;
    }
}
