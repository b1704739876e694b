package app.share.api;

import android.app.Activity;
import android.content.Intent;

/**
 * Hooks an activity forwards: attach from its create, new-intent and resume callbacks, detach
 * from its destroy, and its activity results.
 */
public interface ShareActivityListener {
    void attachActivity(Activity activity);

    void detachActivity(Activity activity);

    /**
     * Receives the activity-result triple as Android delivers it; data may be null.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
