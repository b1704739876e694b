/*
 * Click callback for a queue sheet. It stores the item list, navigation, queue state and playback
 * controller, and when invoked with a tapped QueueSheetItem it hands all of them to
 * PlaybackQueueSheetKtKt.selectSong, returning Unit to satisfy Function1.
 */
package app.player.ui;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.playback.PlaybackController;
import app.playback.PlayerNavigation;
import app.playback.QueueSheetItem;
import app.playback.QueueState;

public final class ItemsLambda implements Function1 {
    /**
     * Only the reference is stored, so selectSong sees the list as it is at tap time.
     */
    public final List items;
    public final PlayerNavigation navigation;
    public final QueueState scope;
    public final PlaybackController state;

    public ItemsLambda(List items, PlayerNavigation navigation, QueueState scope, PlaybackController state) {
        this.items = items;
        this.navigation = navigation;
        this.scope = scope;
        this.state = state;
    }

    @Override
    public final Object invoke(Object obj) {
        // The tapped queue item is passed on with the list, navigation, queue state and controller captured at
        // construction.
        PlaybackQueueSheetKtKt.selectSong(items, navigation, scope, state, (QueueSheetItem) obj);
        return Unit.INSTANCE;
    }
}
