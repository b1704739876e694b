package app.share;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ShareActionFactory {
    /**
     * The callback receives the action of each broadcast (null for a null intent).
     */
    ReceiverRegistration createAction(WeChatDynamicReceiverContract dynamicReceiverContract, Function1<? super String, Unit> resultCallback);
}
