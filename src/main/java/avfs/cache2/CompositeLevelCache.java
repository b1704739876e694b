/*
 * Combines two optional LevelCache tiers: it forwards the class loader and trim calls to each
 * non-null tier, and it accepts a key only if every present tier validates it. This setClassLoader
 * replaces the inherited one, so the base class's field and listener are not set. allowSync is
 * stored at construction.
 */
package avfs.cache2;

import android.text.TextUtils;

public class CompositeLevelCache extends AbstractLevelCache {
    private final LevelCache first;
    private final LevelCache second;
    private final boolean allowSync;

    /**
     * @param first   定义的第一和第二级别缓存
     * @param second
     */
    public CompositeLevelCache(String moduleName, LevelCache first, LevelCache second) {
        // allowSync defaults to false.
        this(moduleName, false, first, second);
    }


    @Override
    public void setClassLoader(ClassLoader loader) {
        if (first != null) {
            first.setClassLoader(loader);
        }
        if (second != null) {
            second.setClassLoader(loader);
        }
    }

    @Override
    public void trim(int seconds) {
        if (first != null) {
            first.trim(seconds);
        }
        if (second != null) {
            second.trim(seconds);
        }
    }

    @Override
    public boolean validate(String module, String key) {

        boolean isValidated = true;
        // an empty module or key is treated as valid
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            return isValidated;
        }
        // Stops early: if first rejects, second is never consulted. If both tiers are null, the
        // result is true; if first accepts and second rejects, the result is false.
        if (first != null) {
            isValidated &= first.validate(module, key);
            if (isValidated == false) {
                return isValidated;
            }
        }
        if (second != null) {
            isValidated &= second.validate(module, key);
        }


        return isValidated;
    }


    public CompositeLevelCache(String moduleName, boolean allowSync, LevelCache first, LevelCache second) {
        super(moduleName);
        this.first = first;
        this.second = second;
        this.allowSync = allowSync;
    }


}
