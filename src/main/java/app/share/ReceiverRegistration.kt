package app.share

/** A broadcast receiver registered by a [ShareActionFactory]; holding it keeps the receiver at hand. */
interface ReceiverRegistration
