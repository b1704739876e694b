/*
 * Holds one shared composable lambda per icon of the now-playing action sheet, each built once in
 * the static initializer from the singleton bodies RemixIcon, ReferenceIcon, DownloadIcon,
 * ResourceIconAlt and ResourceIcon. Each getter returns its stored instance, so every call hands
 * back the same lambda object.
 */
package app.player.ui;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* compiled from: NowPlayingActionSheet.kt */
public final class NowPlayingActionSheetComposables {
    public static final NowPlayingActionSheetComposables INSTANCE = new NowPlayingActionSheetComposables();
    /**
     * Each key here equals the one its body passes to traceEventStart, and the false argument
     * creates the lambda untracked.
     */
    private static Function2 remixIcon = ComposableLambdaKt.composableLambdaInstance(591167087, false, RemixIcon.INSTANCE);
    private static Function2 referenceIcon = ComposableLambdaKt.composableLambdaInstance(1249549966, false, ReferenceIcon.INSTANCE);
    private static Function2 downloadIcon = ComposableLambdaKt.composableLambdaInstance(1135610676, false, DownloadIcon.INSTANCE);
    private static Function2 resourceIconAlt = ComposableLambdaKt.composableLambdaInstance(870538027, false, ResourceIconAlt.INSTANCE);
    private static Function2 resourceIcon = ComposableLambdaKt.composableLambdaInstance(1502430621, false, ResourceIcon.INSTANCE);

    public final Function2 getRemixIcon() {
        return remixIcon;
    }

    public final Function2 getReferenceIcon() {
        return referenceIcon;
    }

    public final Function2 getDownloadIcon() {
        return downloadIcon;
    }

    public final Function2 getResourceIconAlt() {
        return resourceIconAlt;
    }

    public final Function2 getResourceIcon() {
        return resourceIcon;
    }
}
