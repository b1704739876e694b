/*
 * Builds the disposal handle for a disposable effect: each invoke returns a fresh QueueDisposable
 * bound to the navigation given at construction.
 */
package app.player.ui;

import androidx.compose.runtime.DisposableEffectScope;

import kotlin.jvm.functions.Function1;

import app.playback.PlayerNavigation;

public final class DisposableEffectAction implements Function1 {
    /**
     * Every handle returned by invoke shares this one navigation.
     */
    private final PlayerNavigation navigation;

    public DisposableEffectAction(PlayerNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public final Object invoke(Object obj) {
        DisposableEffectScope scope = (DisposableEffectScope) obj;
        return new QueueDisposable(this.navigation);
    }
}
