/*
 * Supports HTTP calls in two ways: it builds the coroutine context a call runs in, and it rejects
 * requests that carry restricted header names. withCallContext ties the call's new job to the
 * caller's job when there is one. checkRequest runs the header check and throws for a request that
 * fails it.
 */
package client;

import io.ktor.client.HttpClient;
import io.ktor.client.request.HttpRequestData;
import io.ktor.http.HttpHeaders;
import io.ktor.http.UnsafeHeaderException;
import io.ktor.util.AttributeKey;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public abstract class CallContextUtils {
    private static final CoroutineName callContextKey = new CoroutineName("call-context");
    private static final AttributeKey clientConfigKey = new AttributeKey("client-config");

    /**
     * Builds the context from the client's context plus a child of callJob and a coroutine name.
     * It returns at once and never suspends, using the continuation only to find the caller's Job.
     */
    public static final Object withCallContext(HttpClient httpClient, Job callJob, Continuation continuation) {
        Job childJob = JobKt.Job(callJob);
        CoroutineContext coroutineContext = httpClient.getCoroutineContext();
        CoroutineContext context = coroutineContext.plus(childJob).plus(callContextKey);
        Job parentJob = (Job) continuation.getContext().get(Job.Key);
        if (parentJob == null) {
            return context;
        }
        // Cancel the call job when the caller's job completes; detach once the call job itself finishes.
        DisposableHandle parentHandle = parentJob.invokeOnCompletion(true, false, new PrivacyScripts(childJob));
        childJob.invokeOnCompletion(new CommentActionMapper(parentHandle));
        return context;
    }

    public static final AttributeKey getClientConfigKey() {
        return clientConfigKey;
    }

    public static final void checkRequest(HttpRequestData host) {
        checkForbiddenNames(host);
    }

    /**
     * Collects every name from host.getHeaders().names() that is in the forbidden set. It then throws
     * once, listing all of them, so callers see every offending name together.
     */
    private static final void checkForbiddenNames(HttpRequestData host) {
        Iterable names = (Iterable) host.getHeaders().names();
        Collection forbidden = new ArrayList();
        for (Object element : names) {
            String name = (String) element;
            // The match is a plain, case-sensitive List.contains on the header name.
            if (HttpHeaders.INSTANCE.getUnsafeHeadersList().contains(name)) {
                forbidden.add(element);
            }
        }
        if (!forbidden.isEmpty()) {
            throw new UnsafeHeaderException(forbidden.toString());
        }
    }
}
