// Stand-in for Vivo Push (not served on Maven). isSupport says whether the device is a vivo/iQOO
// one; turnOnPush answers 0 once initialize ran; getRegId answers with a registration id made on
// the device (random, kept in the app's preferences). No vivo push service or server here.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.util.Locale;
import java.util.UUID;

public final class PushClient {
    private static PushClient instance;
    private final Context context;
    private volatile boolean initialized;
    private volatile boolean turnedOn;

    private PushClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public boolean isSupport() {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return maker.contains("vivo") || maker.contains("iqoo");
    }

    public void initialize(PushConfig config) throws VivoPushException {
        if (config == null) {
            throw new VivoPushException("no PushConfig");
        }
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        turnedOn = initialized;
        listener.onStateChanged(turnedOn ? 0 : 1);
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (!turnedOn) {
            listener.onFail(1);
            return;
        }
        synchronized (PushClient.class) {
            SharedPreferences prefs = context.getSharedPreferences("vivo_push_standin", Context.MODE_PRIVATE);
            String regId = prefs.getString("reg_id", null);
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("reg_id", regId).apply();
            }
            listener.onSuccess(regId);
        }
    }
}
