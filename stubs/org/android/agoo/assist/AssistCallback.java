// Stand-in for the Agoo vendor-channel assist (org.android.agoo.assist, ships with ACCS, not served
// on Maven): AssistManager calls the method of the device's vendor, with that vendor's credentials.
package org.android.agoo.assist;

import android.content.Context;

public interface AssistCallback {
    void onRegisterXiaomi(Context context, String appId, String appKey);

    void onRegisterHuawei(Context context, String appId);

    void onRegisterOppo(Context context, String appKey, String appSecret);

    void onRegisterVivo(Context context);

    void onRegisterFlyme(Context context, String appId, String appKey);

    void onRegisterHonor(Context context);
}
