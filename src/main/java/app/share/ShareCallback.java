/*
 * Callback for a share that ends in completion, a ShareErrorCode result, or a cancel.
 */
package app.share;

import app.share.api.ShareErrorCode;

public interface ShareCallback {
    void onComplete();

    void onResult(ShareErrorCode shareErrorCode);

    void onCancel();
}
