// Stand-in for Vivo Push (not served on Maven): result of PushClient.getRegId.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(int code);
}
