/*
 * Handles one bridge action: for openAesAutologView it opens the auto-log screen, calls g() on the
 * passed object and returns true; any other action returns false.
 */
package com.alibaba.aes.autolog;

import android.taobao.windvane.jsbridge.c_2;
import android.taobao.windvane.jsbridge.f_2;

import com.alibaba.aes.AES;

public class WVAesAutoLog extends c_2 {
    private static final String AES_AUTOLOG_VIEW_METHOD = "openAesAutologView";

    @Override
    public boolean execute(String action, String params, f_2 eventType) {
        if (AES_AUTOLOG_VIEW_METHOD.equals(action)) {
            AES.startAutoLogView(getContext());
            eventType.g();
            return true;
        }
        return false;
    }
}
