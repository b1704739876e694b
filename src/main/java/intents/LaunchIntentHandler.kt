package intents

import android.content.Intent
import app.links.LinkHandler

/**
 * Offers the link of an intent that opened the main activity to the link SDK. Links it claims
 * are its own and are not routed in the app (see getDataUriString); all others are left to the
 * app's deep-link routing. Runs on every launch or new intent, and again once consent is granted,
 * since the link SDK starts only after consent.
 */
object LaunchIntentHandler {
    fun handle(intent: Intent?) {
        intent?.data?.let(LinkHandler::handle)
    }
}
