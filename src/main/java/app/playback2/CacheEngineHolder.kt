/*
 * Holds one process-wide CacheEngine, which is a do-nothing engine until replaced.
 */
package app.playback2

object CacheEngineHolder {
    var engine: CacheEngine = NoOpCacheEngine()
        set(engine) {
            field = engine
        }
}
