// Stand-in for OPPO/HeyTap push (not served on Maven): the results HeytapPushManager reports.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId, String packageName, String callBackResult);

    void onUnRegister(int code, String packageName, String callBackResult);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String packageName, String callBackResult);

    void onSetPushTime(int code, String result);
}
