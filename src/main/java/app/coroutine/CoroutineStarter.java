/*
 * Starts Kotlin coroutines by intercepting a continuation and resuming it with Unit through the
 * cancellable dispatch path. If creating, intercepting or dispatching throws, the throwable is
 * passed to the completion continuation as a failed Result and then rethrown unchanged, with no
 * checked-exception declaration.
 */
package app.coroutine;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {
  private static final void resumeWithException(Continuation completion, Throwable exception) {
    Result.Companion companion = Result.Companion;
    // The completion sees the failure before it is rethrown to the caller that started the
    // coroutine.
    completion.resumeWith(ResultKt.createFailure(exception));
    throw sneakyThrow(exception);
  }

  public static final void resumeWithUnit(Continuation continuation, Continuation completion) {
    try {
      Continuation it = IntrinsicsKt.intercepted(continuation);
      Result.Companion companion = Result.Companion;
      DispatchedContinuationKt.resumeCancellableWith(it, Unit.INSTANCE);
    } catch (Throwable exception) {
      resumeWithException(completion, exception);
    }
  }

  public static final void startCoroutine(Function2 function, Object receiver, Continuation completion) {
    try {
      // The receiver becomes the lambda's receiver, and completion receives the coroutine's final
      // result.
      Continuation it = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function, receiver, completion));
      Result.Companion companion = Result.Companion;
      DispatchedContinuationKt.resumeCancellableWith(it, Unit.INSTANCE);
    } catch (Throwable exception) {
      resumeWithException(completion, exception);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
