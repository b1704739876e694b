// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import: the SDK's log, the same as avfs.log.CacheLog.
package cacheutil;

public final class CacheLog extends avfs.log.CacheLog {
    private CacheLog() {
    }
}
