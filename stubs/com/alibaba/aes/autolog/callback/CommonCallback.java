// Stand-in for the AES autolog SDK's callback (com.alibaba.aes.autolog.callback.CommonCallback;
// the SDK is not served on Maven): a dialog's choice (0 cancel, 1 confirm).
package com.alibaba.aes.autolog.callback;

public interface CommonCallback {
    void callBack(int position);
}
