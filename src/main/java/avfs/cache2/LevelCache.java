/*
 * Contract for a cache tier that takes a class loader, validates a key pair and trims itself.
 */
package avfs.cache2;

public interface LevelCache {
    void setClassLoader(final ClassLoader loader);

    /**
     * 验证
     */
    boolean validate(String key, String hostKey);

    void trim(int seconds);
}
