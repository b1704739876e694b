/*
 * One shared ClientConfig, built once at class load, which the getter returns every time.
 */
package config;

import uj.ClientConfig;

public abstract class DefaultConfigHolder {
    private static final ClientConfig defaultConfig = new CommentList(0, 0, null, 7, null);

    public static final ClientConfig getDefaultConfig() {
        return defaultConfig;
    }
}
