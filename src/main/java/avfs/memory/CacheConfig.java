/*
 * Holds the two byte limits for the memory cache, the total size of stored entries and the size of
 * the pool of reusable buffers. They are built through Builder, whose setters reject zero or
 * negative values with an exception.
 */
package avfs.memory;

public class CacheConfig {
    public long maxFreeSize;
    public long maxSize;

    private CacheConfig(Builder builder) {
        this.maxSize = builder.maxSize;
        this.maxFreeSize = builder.maxFreeSize;
    }

    /**
     * Both limits are 1048576 bytes, which is 1 MiB.
     */
    public static CacheConfig defaultConfig() {
        return new Builder().setMaxSize(1048576L)
                .setMaxFreeSize(1048576L)
                .build();
    }

    public static final class Builder {
        private long maxSize;
        private long maxFreeSize;

        /**
         * build does not check that both setters were called, so an unset limit stays 0.
         */
        public CacheConfig build() {
            return new CacheConfig(this);
        }

        public Builder setMaxFreeSize(long maxFreeSize) {
            if (maxFreeSize <= 0) {
                throw new RuntimeException("maxFreeSize for AVFSMemoryCache cannot be less than zero!");
            }
            this.maxFreeSize = maxFreeSize;
            return this;
        }

        public Builder setMaxSize(long maxSize) {
            if (maxSize <= 0) {
                throw new RuntimeException("maxSize for AVFSMemoryCache cannot be less than zero!");
            }
            this.maxSize = maxSize;
            return this;
        }
    }
}
