// Stand-in for the Agoo push SDK (ships with ACCS, not served on Maven): the base class of the
// app's Agoo service. TaobaoRegister in this folder hands it registration results and messages as
// start commands; onStartCommand turns them into the four callbacks.
package com.taobao.agoo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class TaobaoBaseIntentService extends Service {
    public static final String EXTRA_COMMAND = "com.taobao.agoo.command";
    public static final String EXTRA_VALUE = "com.taobao.agoo.value";
    public static final String COMMAND_MESSAGE = "message";
    public static final String COMMAND_REGISTERED = "registered";
    public static final String COMMAND_UNREGISTERED = "unregistered";
    public static final String COMMAND_ERROR = "error";

    /** A push message; the intent carries it as extras "id" and "body". */
    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String deviceToken);

    protected abstract void onUnregistered(Context context, String deviceToken);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String command = intent.getStringExtra(EXTRA_COMMAND);
            String value = intent.getStringExtra(EXTRA_VALUE);
            if (COMMAND_MESSAGE.equals(command)) {
                onMessage(this, intent);
            } else if (COMMAND_REGISTERED.equals(command)) {
                onRegistered(this, value);
            } else if (COMMAND_UNREGISTERED.equals(command)) {
                onUnregistered(this, value);
            } else if (COMMAND_ERROR.equals(command)) {
                onError(this, value);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
