// Stand-in for the Meizu (Flyme) push SDK's internals (not served on Maven), under the renamed
// package the repo's Meizu copies import (push/MessageHandler.java): the app's receiver of
// pass-through push messages.
package listener;

import android.content.Context;

public interface MessageListener {
    void onMessage(Context context, String message, String executedTask);
}
