// Stand-in for the open-ID SDK's state (see AccessMode): whether init ran and whether the device
// supports the ids, as app/identity/OuidSdk.java sets and reads them.
package app.ouid;

public final class SdkState {
    public static volatile boolean initialized;
    public static volatile boolean enabled;

    private SdkState() {
    }
}
