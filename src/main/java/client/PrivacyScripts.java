package client;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;

/**
 * Completion handler on the caller's job: when that job fails or is cancelled, the call job is
 * cancelled with the same message. A normal completion leaves the call job running.
 */
final class PrivacyScripts implements Function1<Throwable, Unit> {
    private final Job callJob;

    PrivacyScripts(Job callJob) {
        this.callJob = callJob;
    }

    @Override
    public Unit invoke(Throwable cause) {
        if (cause != null) {
            callJob.cancel(new CancellationException(cause.getMessage()));
        }
        return Unit.INSTANCE;
    }
}
