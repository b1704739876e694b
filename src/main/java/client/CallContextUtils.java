package client;

import fj.ActionValidator;
import fj.PurchaseRepository;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import bj.ComposerHost;
import kj.NamedKey;
import wj.ContentKind;
import wj.ContextElementKey;
import wj.DisposableHandle;
import wj.Job;

public abstract class CallContextUtils {
    private static final ContextElementKey callContextKey = new ContextElementKey("call-context");
    private static final NamedKey clientConfigKey = new NamedKey("client-config");

    /**
     * Builds the call's context from the client context, a wrapped child of callJob and the
     * call-context key. If the caller's continuation carries a Job, the two jobs are linked.
     */
    public static final Object withCallContext(HttpClient httpClient, Job callJob, Continuation continuation) {
        Job childJob = ContentKind.wrap(callJob);
        CoroutineContext coroutineContext = httpClient.getCoroutineContext();
        CoroutineContext context = coroutineContext.plus(childJob).plus(callContextKey);
        Job parentJob = (Job) continuation.getContext().get(Job.Key);
        // Without a caller job there is nothing to link to, so the context is returned unlinked.
        if (parentJob == null) {
            return context;
        }
        // Cancel the call job when the caller's job completes; detach once the call job itself finishes.
        DisposableHandle parentHandle = Job.Companion.invokeOnCompletion(parentJob, true, false, new PrivacyScripts(childJob), 2, null);
        childJob.attachHandle(new CommentActionMapper(parentHandle));
        return context;
    }

    public static final NamedKey getClientConfigKey() {
        return clientConfigKey;
    }

    public static final void checkRequest(ComposerHost host) {
        checkForbiddenNames(host);
    }

    /**
     * Collects every name from host.getJson().names() that is in the forbidden set. It then throws
     * once, listing all of them, so callers see every offending name together.
     */
    private static final void checkForbiddenNames(ComposerHost host) {
        Iterable names = (Iterable) host.getJson().names();
        Collection forbidden = new ArrayList();
        for (Object element : names) {
            String name = (String) element;
            if (PurchaseRepository.Companion.forbiddenNames().contains(name)) {
                forbidden.add(element);
            }
        }
        // No names, or no forbidden ones, passes without throwing.
        if (!forbidden.isEmpty()) {
            throw new ActionValidator(forbidden.toString());
        }
    }
}
