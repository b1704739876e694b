package client;

import wj.AppDispatchers;
import wj.CoroutineDispatcher;

/**
 * Returns whatever dispatcher AppDispatchers supplies; nothing is cached here.
 */
public abstract class DefaultEngineHolder {
    public static final CoroutineDispatcher getDefaultEngine() {
        return AppDispatchers.dispatcher();
    }
}
