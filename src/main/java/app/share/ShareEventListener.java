/*
 * Like ShareCallback with an extra onDismiss: the outcomes are completion, dismissal, a
 * ShareErrorCode result or a cancel.
 */
package app.share;

import app.share.api.ShareErrorCode;

public interface ShareEventListener {
    void onComplete();

    void onDismiss();

    void onResult(ShareErrorCode shareErrorCode);

    void onCancel();
}
