// Stand-in for the Meizu (Flyme) push SDK's internals (not served on Maven), under the renamed
// package the repo's Meizu copies import (push/MessageHandler.java): the base of a handler for one
// push type. handle() is the in-process delivery: a push intent handed to it is parsed and
// dispatched to the listener, or reported as clicked.
package handler;

import android.content.Context;
import android.content.Intent;

import listener.MessageListener;

public abstract class BaseMessageHandler {
    public abstract String getType();

    public abstract void dispatchMessage(Context context, Object message, MessageListener listener);

    public abstract void dispatchClicked(Context context, Object message);

    protected abstract Object parseMessage(Context context, Intent intent);

    /** Parses the intent; a click intent (extra "clicked" = true) is reported, any other delivered. */
    public void handle(Context context, Intent intent, MessageListener listener) {
        Object message = parseMessage(context, intent);
        if (message == null) {
            return;
        }
        if (intent.getBooleanExtra("clicked", false)) {
            dispatchClicked(context, message);
        } else {
            dispatchMessage(context, message, listener);
        }
    }
}
