/*
 * Forwards screen-on, screen-off and user-present broadcasts to one ScreenListener. setListener
 * registers the receiver on the application context only while a listener is set. It also reports
 * the current screen state once. The screen state is read by reflectively calling
 * PowerManager.isScreenOn.
 */
package app.support;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.lang.reflect.Method;

public final class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * This field is static, so every constructor call overwrites the one Method shared by all
     * instances.
     */
    private static Method screenOnMethod;
    private ScreenListener listener;
    private Context appContext;
    private boolean registered;

    public static interface ScreenListener {

        public void onScreenOn();

        public void onScreenOff();

        public void onUserPresent();
    }

    public ScreenStateReceiver(Context context) {
        appContext = context.getApplicationContext();
        try {
            screenOnMethod = PowerManager.class.getMethod("isScreenOn");
        } catch (Exception e) {
            // On failure screenOnMethod stays as it was. If it is null, isScreenOn returns false
            // and the initial report is onScreenOff.
            e.toString();
        }
    }

    public static final boolean isKeyguardLocked(Context context) {
        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return kgm.inKeyguardRestrictedInputMode();
    }

    private static boolean isScreenOn(PowerManager pm) {
        try {
            // Any failure, including a null method, yields false.
            return (Boolean) screenOnMethod.invoke(pm);
        } catch (Exception e) {
        }
        return false;
    }

    public final void setListener(ScreenListener l) {
        this.listener = l;
        // Unregistering first keeps at most one registration. Calling setListener(null) therefore
        // just detaches.
        if (registered) {
            appContext.unregisterReceiver(this);
            registered = false;
        }
        if (null == l)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        appContext.registerReceiver(this, filter);
        registered = true;

        // 根据当前屏幕状态初始触发一次
        PowerManager pm = (PowerManager) appContext.getSystemService(
                Context.POWER_SERVICE);
        // Registration only covers future changes, so the current state is sent once right away.
        if (isScreenOn(pm)) {
            if (null != listener)
                listener.onScreenOn();
        } else {
            if (null != listener)
                listener.onScreenOff();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // The listener is non-null here, because the receiver is registered only after a
            // non-null listener is set.
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            listener.onUserPresent();
        }
    }
}
