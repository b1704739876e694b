/*
 * Static helpers that each read one device, network or display value. On every call each one
 * checks ConsentStore.instance.allowsReporting() and uses either an aopsdk replacement class or
 * the plain Android or openid API. Because the flag is read again per call, two consecutive calls
 * can take different routes if it changes in between. Most helpers catch any Throwable and rethrow
 * it unchanged through sneakyThrow, so callers need not declare checked exceptions.
 * getNetworkType, fillMetrics, getDefaultSensor and getSubscriberId have no catch and declare
 * throws Throwable instead. None caches a result, and each passes the caller's arguments through
 * unchanged.
 */
package app.device2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowMetrics;

import com.alibaba.wireless.security.aopsdk.replace.android.os.Build;
import com.alibaba.wireless.security.aopsdk.replace.android.provider.Settings;
import com.alibaba.wireless.security.aopsdk.replace.com.alibaba.openid.OpenDeviceId;

import java.util.List;

// Routes device queries through the aopsdk replacements when ConsentStore enables them.
public abstract class DeviceInfo {
    /**
     * The imported OpenDeviceId is the aopsdk replacement, so the direct route has to name
     * com.alibaba.openid.OpenDeviceId in full; swapping the two names would invert which path the
     * flag selects.
     */
    public static String getOaid(Context context) {
        try {
            return ConsentStore.instance.allowsReporting() ? OpenDeviceId.getOAID(context)
                    : com.alibaba.openid.OpenDeviceId.getOAID(context);
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this statement never completes normally; the throw
            // keyword only lets the compiler see that this path ends without a return value.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * On the plain route ClipboardManager.getPrimaryClip returns null when the clipboard holds no
     * clip, so callers must check the result before reading items.
     */
    public static ClipData getPrimaryClip(ClipboardManager clipboardManager) {
        try {
            ClipData primaryClip;
            if (ConsentStore.instance.allowsReporting()) {
                primaryClip = com.alibaba.wireless.security.aopsdk.replace.android.content.ClipboardManager.getPrimaryClip(clipboardManager);
            } else
                primaryClip = clipboardManager.getPrimaryClip();
            return primaryClip;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Even a plain field read is routed: the replacement receives the whole Point and returns its
     * y, while the fallback reads point.y directly.
     */
    public static int getPointY(Point point) {
        try {
            if (ConsentStore.instance.allowsReporting()) {
                return com.alibaba.wireless.security.aopsdk.replace.android.graphics.Point.gety(point);
            } else
                return point.y;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int getRectWidth(Rect rect) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.graphics.Rect.width(rect)
                    : rect.width();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getManufacturer() {
        try {
            // Build here is the aopsdk replacement and exposes getters, while the fallback reads
            // the static field of android.os.Build; getBrand, getProduct, getModel, getCpuAbi and
            // getOsRelease follow the same pattern.
            return ConsentStore.instance.allowsReporting() ? Build.getMANUFACTURER() : android.os.Build.MANUFACTURER;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unlike most helpers this one has no try/catch, so callers must catch or declare Throwable
     * themselves.
     */
    public static int getNetworkType(TelephonyManager tm) throws Throwable {
        return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.telephony.TelephonyManager.getNetworkType(tm)
                : tm.getNetworkType();
    }

    public static int getPointX(Point point) {
        try {
            if (ConsentStore.instance.allowsReporting()) {
                return com.alibaba.wireless.security.aopsdk.replace.android.graphics.Point.getx(point);
            } else
                return point.x;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a field of a DisplayMetrics that must already be filled, for example by fillMetrics;
     * on an unfilled object the fallback just returns whatever widthPixels holds.
     */
    public static int getWidthPixels(DisplayMetrics metrics) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.util.DisplayMetrics.getwidthPixels(metrics)
                    : metrics.widthPixels;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static NetworkInfo getActiveNetworkInfo(ConnectivityManager connectivityManager) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.net.ConnectivityManager.getActiveNetworkInfo(connectivityManager)
                    : connectivityManager.getActiveNetworkInfo();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns nothing: the chosen route writes into the caller's metrics object, and the caller
     * reads the values afterwards, for example through getWidthPixels and getHeightPixels, which
     * check the flag again.
     */
    public static void fillMetrics(Display display, DisplayMetrics metrics) throws Throwable {
        if (ConsentStore.instance.allowsReporting()) {
            com.alibaba.wireless.security.aopsdk.replace.android.view.Display.getMetrics(display, metrics);
        } else
            display.getMetrics(metrics);
    }

    public static int getHeightPixels(DisplayMetrics metrics) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.util.DisplayMetrics.getheightPixels(metrics)
                    : metrics.heightPixels;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Settings is imported from aopsdk, so the fallback names android.provider.Settings in full;
     * on that route the result is null when no setting with this name exists.
     */
    public static String getSecureSetting(ContentResolver contentResolver, String name) {
        try {
            return ConsentStore.instance.allowsReporting() ? Settings.Secure.getString(contentResolver, name)
                    : android.provider.Settings.Secure.getString(contentResolver, name);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getBrand() {
        try {
            return ConsentStore.instance.allowsReporting() ? Build.getBRAND()
                    : android.os.Build.BRAND;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getProduct() {
        try {
            return ConsentStore.instance.allowsReporting() ? Build.getPRODUCT()
                    : android.os.Build.PRODUCT;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getSimOperator(TelephonyManager tm) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.telephony.TelephonyManager.getSimOperator(tm)
                    : tm.getSimOperator();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getOsRelease() {
        try {
            return ConsentStore.instance.allowsReporting() ? Build.VERSION.getRELEASE()
                    : android.os.Build.VERSION.RELEASE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The returned Rect can be measured with getRectWidth and getRectHeight, each of which routes
     * on the flag again.
     */
    public static Rect getWindowBounds(WindowMetrics windowMetrics) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.view.WindowMetrics.getBounds(windowMetrics)
                    : windowMetrics.getBounds();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int getRectHeight(Rect rect) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.graphics.Rect.height(rect)
                    : rect.height();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a raw List, so callers cast its elements themselves; on the plain route
     * PackageManager.getInstalledPackages yields PackageInfo items filtered by the flags given.
     */
    public static List getInstalledPackages(PackageManager packageManager, int flags) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.content.pm.PackageManager.getInstalledPackages(packageManager, flags)
                    : packageManager.getInstalledPackages(flags);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getCpuAbi() {
        try {
            return ConsentStore.instance.allowsReporting() ? Build.getCPU_ABI()
                    : android.os.Build.CPU_ABI;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getDeviceId(TelephonyManager tm) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.telephony.TelephonyManager.getDeviceId(tm)
                    : tm.getDeviceId();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fills the caller's Point in place instead of returning one; read the result afterwards
     * through getPointX and getPointY.
     */
    public static void fillRealSize(Display display, Point point) {
        try {
            if (ConsentStore.instance.allowsReporting()) {
                com.alibaba.wireless.security.aopsdk.replace.android.view.Display.getRealSize(display, point);
            } else
                display.getRealSize(point);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getModel() {
        try {
            return ConsentStore.instance.allowsReporting() ? Build.getMODEL()
                    : android.os.Build.MODEL;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getSimOperatorName(TelephonyManager tm) {
        try {
            return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.telephony.TelephonyManager.getSimOperatorName(tm)
                    : tm.getSimOperatorName();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * type is passed through unchanged as a Sensor type constant; on the plain route the result is
     * null when the device has no sensor of that type.
     */
    public static Sensor getDefaultSensor(SensorManager sensorManager, int type) throws Throwable {
        return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.hardware.SensorManager.getDefaultSensor(sensorManager, type)
                : sensorManager.getDefaultSensor(type);
    }

    /**
     * Declares throws Throwable instead of using sneakyThrow, so any failure reaches the caller
     * without being wrapped.
     */
    public static String getSubscriberId(TelephonyManager tm) throws Throwable {
        return ConsentStore.instance.allowsReporting() ? com.alibaba.wireless.security.aopsdk.replace.android.telephony.TelephonyManager.getSubscriberId(tm)
                : tm.getSubscriberId();
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails at runtime. At each call site T
        // is inferred as RuntimeException, which lets checked exceptions escape without a throws
        // clause. The declared return value is never actually produced.
        throw (T) thrown;
    }
}
