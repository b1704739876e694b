// Stand-in for the ACCS SDK (Taobao long-link push channel, not served on Maven): the entry that
// binds the app's IAppReceiver and hands messages to it. There is no channel server here: binding
// answers at once with code 200 (the code AccsAppReceiver treats as bound), and a message handed to
// deliverData reaches the receiver and the TaoBaseService registered for its service id,
// in-process. The app's ACCS init code (accs.init.AccsInitializer) is not in the first commit;
// these are the calls it needs.
package com.taobao.accs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taobao.accs.base.TaoBaseService;

import java.util.Map;

public final class ACCSManager {
    private static final int OK = 200;
    private static volatile IAppReceiver receiver;
    private static volatile String boundUser;

    private ACCSManager() {
    }

    public static void bindApp(Context context, String appKey, IAppReceiver appReceiver) {
        receiver = appReceiver;
        appReceiver.onBindApp(OK);
        Map<String, String> services = appReceiver.getAllServices();
        if (services == null) {
            return;
        }
        for (Map.Entry<String, String> service : services.entrySet()) {
            startService(context, service.getKey(), service.getValue(), TaoBaseService.COMMAND_BIND, null);
        }
    }

    public static void bindUser(Context context, String userId) {
        boundUser = userId;
        IAppReceiver current = receiver;
        if (current != null) {
            current.onBindUser(userId, OK);
        }
    }

    public static void unbindUser(Context context) {
        boundUser = null;
        IAppReceiver current = receiver;
        if (current != null) {
            current.onUnbindUser(OK);
        }
    }

    /** The user id the app bound last, or null once unbound. */
    public static String boundUser() {
        return boundUser;
    }

    /** Hands a message to the app: the receiver's onData, then the service bound to serviceId. */
    public static void deliverData(Context context, String serviceId, String userId, String dataId, byte[] data) {
        IAppReceiver current = receiver;
        if (current == null) {
            return;
        }
        current.onData(userId, dataId, data);
        String serviceClass = current.getService(serviceId);
        if (TextUtils.isEmpty(serviceClass)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(TaoBaseService.EXTRA_USER_ID, userId);
        intent.putExtra(TaoBaseService.EXTRA_DATA_ID, dataId);
        intent.putExtra(TaoBaseService.EXTRA_DATA, data);
        startService(context, serviceId, serviceClass, TaoBaseService.COMMAND_DATA, intent);
    }

    private static void startService(Context context, String serviceId, String serviceClass, String command, Intent base) {
        Intent intent = base != null ? base : new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), serviceClass));
        intent.putExtra(TaoBaseService.EXTRA_COMMAND, command);
        intent.putExtra(TaoBaseService.EXTRA_SERVICE_ID, serviceId);
        intent.putExtra(TaoBaseService.EXTRA_ERROR_CODE, OK);
        context.startService(intent);
    }
}
