package app.share.api;

import android.app.Activity;
import android.content.Intent;

/**
 * Hooks an activity forwards from its create, new-intent and activity-result callbacks.
 */
public interface ShareActivityListener {
    void handleCreate(Activity activity);

    void handleNewIntent(Activity activity);

    /**
     * Receives the activity-result triple as Android delivers it; data may be null.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
