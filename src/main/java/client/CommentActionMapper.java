package client;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.DisposableHandle;

/**
 * Completion handler on the call job: once the call is over, the link to the caller's job is
 * disposed.
 */
final class CommentActionMapper implements Function1<Throwable, Unit> {
    private final DisposableHandle parentHandle;

    CommentActionMapper(DisposableHandle parentHandle) {
        this.parentHandle = parentHandle;
    }

    @Override
    public Unit invoke(Throwable cause) {
        parentHandle.dispose();
        return Unit.INSTANCE;
    }
}
