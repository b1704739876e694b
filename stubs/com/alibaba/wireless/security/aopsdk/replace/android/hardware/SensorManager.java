// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the
// replacement of android.hardware.SensorManager:
// each method records the call (Intercept) and then makes the real call.
package com.alibaba.wireless.security.aopsdk.replace.android.hardware;

import android.hardware.Sensor;
import com.alibaba.wireless.security.aopsdk.replace.Intercept;

public final class SensorManager {
    private SensorManager() {
    }

    public static Sensor getDefaultSensor(android.hardware.SensorManager sm, int type) {
        Intercept.record("android.hardware.SensorManager.getDefaultSensor(int)", type);
        return sm.getDefaultSensor(type);
    }
}
