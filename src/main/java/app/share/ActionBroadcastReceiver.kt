package app.share

import android.content.BroadcastReceiver

/** A dynamic receiver that a [ShareActionFactory] registers for one broadcast action. */
abstract class ActionBroadcastReceiver : BroadcastReceiver()
