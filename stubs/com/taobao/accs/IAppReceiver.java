// Stand-in for the ACCS SDK (Taobao long-link push channel, not served on Maven): the app-level
// receiver the channel reports binding, user and data events to. Written from the app's
// implementation (infra/accs/AccsAppReceiver.kt); ACCSManager in this folder drives it.
package com.taobao.accs;

import java.util.Map;

public interface IAppReceiver {
    /** Service id -> class name of the TaoBaseService that handles it. */
    Map<String, String> getAllServices();

    String getService(String serviceId);

    void onBindApp(int errorCode);

    void onUnbindApp(int errorCode);

    void onBindUser(String userId, int errorCode);

    void onUnbindUser(int errorCode);

    void onData(String userId, String dataId, byte[] data);

    void onSendData(String dataId, int errorCode);
}
