// Stand-in for the QQ Open SDK (Tencent, not served on Maven), under the renamed package the code
// imports (qqsdk): the outcome of a QQ share.
package qqsdk;

public interface QqListener {
    void onSuccess(Object data);

    void onErrorCode(int errorCode);

    void onCancel();

    void onErrorDetail(QqError error);
}
