// Stand-in for the Agoo push SDK (not served on Maven): the helper an activity opened from a
// vendor-channel notification uses to read the push message. The message comes in the activity's
// intent (extras "id" and "body"); onCreate hands that intent to onMessage.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;

public abstract class BaseNotifyClick {
    public abstract void onMessage(Intent intent);

    public final void onCreate(Activity activity, Intent intent) {
        onMessage(intent);
    }
}
