/*
 * Base for LevelCache implementations: it requires a non-empty module name and stores the class
 * loader, forwarding it to the listener when one is set.
 */
package avfs.cache2;

import android.text.TextUtils;

import gg.LevelClassLoaderListener;

public abstract class AbstractLevelCache implements LevelCache {

    /**
     * Public and may be null; it only receives loaders set after it is assigned.
     */
    public LevelClassLoaderListener listener;
    /**
     * 类加载器
     */
    protected ClassLoader classLoader;
    /**
     * 模块名字
     */
    protected String moduleName;

    protected AbstractLevelCache(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            throw new IllegalArgumentException("Module Name cannot be null!");
        }
        this.moduleName = moduleName;
    }

    @Override
    public void setClassLoader(ClassLoader loader) {
        classLoader = loader;
        if (listener != null) {
            listener.setClassLoader(loader);
        }
    }

}
