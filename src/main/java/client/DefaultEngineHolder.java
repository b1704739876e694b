package client;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

/**
 * Returns Dispatchers.IO; nothing is cached here.
 */
public abstract class DefaultEngineHolder {
    public static final CoroutineDispatcher getDefaultEngine() {
        return Dispatchers.getIO();
    }
}
