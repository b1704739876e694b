// Stand-in for the QQ Open SDK (Tencent, not served on Maven), under the renamed package the code
// imports (qqsdk): an error reported to a QqListener.
package qqsdk;

public class QqError {
    public final int errorCode;
    public final String errorMessage;
    public final String errorDetail;

    public QqError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
