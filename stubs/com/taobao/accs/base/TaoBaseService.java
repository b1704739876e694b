// Stand-in for the ACCS SDK (Taobao long-link push channel, not served on Maven): the base class of
// the app's channel services. The channel hands it messages as start commands (see ACCSManager in
// this folder); onStartCommand turns them into the callbacks below.
package com.taobao.accs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class TaoBaseService extends Service {
    /** Extras of a start command: what happened, and its arguments. */
    public static final String EXTRA_COMMAND = "com.taobao.accs.command";
    public static final String EXTRA_SERVICE_ID = "com.taobao.accs.serviceId";
    public static final String EXTRA_USER_ID = "com.taobao.accs.userId";
    public static final String EXTRA_DATA_ID = "com.taobao.accs.dataId";
    public static final String EXTRA_DATA = "com.taobao.accs.data";
    public static final String EXTRA_ERROR_CODE = "com.taobao.accs.errorCode";
    public static final String COMMAND_DATA = "data";
    public static final String COMMAND_BIND = "bind";
    public static final String COMMAND_UNBIND = "unbind";

    /** Extra information that comes with a callback. */
    public static class ExtraInfo {
    }

    /** The state of the channel connection. */
    public static class ConnectInfo {
        public boolean connected;

        @Override
        public String toString() {
            return "ConnectInfo{connected=" + connected + "}";
        }
    }

    public abstract void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo info);

    public abstract void onBind(String serviceId, int errorCode, ExtraInfo info);

    public abstract void onUnbind(String serviceId, int errorCode, ExtraInfo info);

    public abstract void onSendData(String dataId, String serviceId, int errorCode, ExtraInfo info);

    public abstract void onResponse(String dataId, String serviceId, int errorCode, byte[] data, ExtraInfo info);

    public void onAntiBrush(boolean checkSuccess, ExtraInfo info) {
    }

    public void onConnected(ConnectInfo connectInfo) {
    }

    public void onDisconnected(ConnectInfo connectInfo) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String command = intent.getStringExtra(EXTRA_COMMAND);
            String serviceId = intent.getStringExtra(EXTRA_SERVICE_ID);
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 200);
            if (COMMAND_DATA.equals(command)) {
                onData(serviceId, intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_DATA_ID),
                        intent.getByteArrayExtra(EXTRA_DATA), new ExtraInfo());
            } else if (COMMAND_BIND.equals(command)) {
                onBind(serviceId, errorCode, new ExtraInfo());
            } else if (COMMAND_UNBIND.equals(command)) {
                onUnbind(serviceId, errorCode, new ExtraInfo());
            }
        }
        return START_NOT_STICKY;
    }
}
