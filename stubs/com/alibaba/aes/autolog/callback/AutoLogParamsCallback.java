// Stand-in for the AES autolog SDK's callback (com.alibaba.aes.autolog.callback.AutoLogParamsCallback;
// the SDK is not served on Maven): the settings dialog's mode and the value picked.
package com.alibaba.aes.autolog.callback;

public interface AutoLogParamsCallback {
    void callBack(int type, String content);
}
