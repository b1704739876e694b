package app.share;

/**
 * Has no error code; it reports only start, cancel or complete.
 */
public interface ShareProgressListener {
    void onCancel();

    void onComplete();

    void onStart();
}
