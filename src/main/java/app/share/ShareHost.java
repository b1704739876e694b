/*
 * Reports whether the host is active, takes an action through runWhenReady, and hands out the
 * ShareTarget session.
 */
package app.share;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ShareHost {
    boolean isActive();

    void runWhenReady(Function0<Unit> action);

    ShareTarget getSession();
}
