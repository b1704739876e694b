// Stand-in for the Agoo push SDK (ships with ACCS, not served on Maven): device registration and
// message hand-off. There is no Agoo server here: the device token is made on the device (random,
// kept in the app's preferences), and a message handed to deliverMessage goes to the app's
// TaobaoBaseIntentService subclass declared in the manifest. The app's init code
// (accs.init.AccsInitializer) is not in the first commit; these are the calls it needs.
package com.taobao.agoo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public final class TaobaoRegister {
    private static final String PREFS = "agoo_standin";
    private static final String KEY_TOKEN = "device_token";

    private TaobaoRegister() {
    }

    public static void register(Context context, String appKey, IRegister callback) {
        String token = deviceToken(context);
        if (callback != null) {
            callback.onSuccess(token);
        }
        startAgooService(context, TaobaoBaseIntentService.COMMAND_REGISTERED, token, null);
    }

    public static void unregister(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        prefs.edit().remove(KEY_TOKEN).apply();
        startAgooService(context, TaobaoBaseIntentService.COMMAND_UNREGISTERED, token, null);
    }

    /** Hands a push message (id and body) to the app's Agoo service. */
    public static void deliverMessage(Context context, String messageId, String body) {
        Intent intent = new Intent();
        intent.putExtra("id", messageId);
        intent.putExtra("body", body);
        startAgooService(context, TaobaoBaseIntentService.COMMAND_MESSAGE, null, intent);
    }

    static synchronized String deviceToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    private static void startAgooService(Context context, String command, String value, Intent base) {
        String serviceClass = findAgooService(context);
        if (serviceClass == null) {
            return;
        }
        Intent intent = base != null ? base : new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), serviceClass));
        intent.putExtra(TaobaoBaseIntentService.EXTRA_COMMAND, command);
        intent.putExtra(TaobaoBaseIntentService.EXTRA_VALUE, value);
        context.startService(intent);
    }

    /** The first service in the app's manifest that extends TaobaoBaseIntentService, or null. */
    private static String findAgooService(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) {
                return null;
            }
            for (ServiceInfo service : info.services) {
                try {
                    Class<?> type = Class.forName(service.name, false, context.getClassLoader());
                    if (TaobaoBaseIntentService.class.isAssignableFrom(type)) {
                        return service.name;
                    }
                } catch (ClassNotFoundException ignored) {
                    // a service class that is not in this build
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // own package always exists
        }
        return null;
    }
}
