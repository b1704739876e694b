/*
 * Callback receiving the final status and error code of a share on one platform.
 */
package app.share.api;

public interface ShareResultListener {
    void onShareResult(String str, SharePlatform sharePlatform, ShareStatus shareStatus, ShareErrorCode shareErrorCode);
}
