/*
 * getIcon returns the DeviceInfo from DeviceInfoProvider.INSTANCE, on every call.
 */
package app.devicephone;

public final class IconProvider {

    public static final IconProvider INSTANCE = new IconProvider();

    private IconProvider() {
    }

    public final DeviceInfo getIcon() {
        return DeviceInfoProvider.INSTANCE.getDeviceInfo();
    }
}
