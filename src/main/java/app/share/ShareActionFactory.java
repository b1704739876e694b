package app.share;

import kotlin.jvm.functions.Function1;

public interface ShareActionFactory {
    /**
     * Function1 is raw here, so the callback argument type is unchecked.
     */
    ReceiverRegistration createAction(WeChatDynamicReceiverContract dynamicReceiverContract, Function1 resultCallback);
}
