/*
 * Registers WVAesAutoLog under the name WVAliAes through k_2.d; a failure is logged and swallowed
 * so the caller continues.
 */
package com.alibaba.aes.autolog;

import android.taobao.windvane.jsbridge.k_2;

import com.alibaba.aes.log.AESLog;

public class WindVaneExtend {
    private static final String TAG = "WindVaneExtend";

    public static void registerWindvane() {
        try {
            k_2.d("WVAliAes", WVAesAutoLog.class, true);
        } catch (Exception e) {
            AESLog.e(TAG, "registerPlugin WVAliAes fail!");
        }

    }
}
