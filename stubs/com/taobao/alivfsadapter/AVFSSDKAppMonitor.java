// Stand-in for alivfs (Alibaba virtual file system adapter, not served on Maven): the cache-metrics
// sink the cache code reports hits and timings to (AVFSAdapterManager has none installed).
package com.taobao.alivfsadapter;

public interface AVFSSDKAppMonitor {
    void hitMemoryCacheForModule(String module, boolean hit);

    void readFileCacheForModule(String module, boolean hit, boolean hitMemory, long memTime, long diskTime);

    void readSQLiteCacheForModule(String module, boolean hit, boolean hitMemory, long memTime, long diskTime);

    void writeFileCacheForModule(String module, boolean success, long memTime, long diskTime);

    void writeSQLiteCacheForModule(String module, boolean success, long memTime, long diskTime);
}
