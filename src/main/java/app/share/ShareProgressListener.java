package app.share;

/**
 * Has no error code; it reports only an error, a cancel or completion.
 */
public interface ShareProgressListener {
    void onError();

    void onComplete();

    void onCancel();
}
