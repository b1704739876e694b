// Stand-in for mobsec aopsdk (Alibaba privacy API interception, not served on Maven): the switch
// that turns interception off for the process (forceDisable).
package com.alibaba.wireless.security.aopsdk.config;

public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private volatile boolean disabled;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void forceDisable() {
        disabled = true;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
