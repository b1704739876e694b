/*
 * Immutable pairing of an AndroidReceiverRegistrar and an ActionBroadcastReceiver, exposed as a
 * ReceiverRegistration through public final fields.
 */
package app.share;

public final class ShareInvocation implements ReceiverRegistration {
    public final ActionBroadcastReceiver callback;
    public final AndroidReceiverRegistrar source;

    public ShareInvocation(AndroidReceiverRegistrar source, ActionBroadcastReceiver callback) {
        this.source = source;
        this.callback = callback;
    }
}
