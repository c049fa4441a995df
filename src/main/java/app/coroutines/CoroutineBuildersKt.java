/*
 * Starts coroutines by intercepting a continuation and resuming it with Unit through
 * resumeCancellableWith, so the body runs on the context's dispatcher rather than inline. Both
 * starters share one failure path: if interception or the first resume throws, the completion
 * continuation is resumed with a failure Result and the same throwable is then rethrown to the
 * caller.
 */
package app.coroutines;

import internal.DispatchedKt;

import core.Result;
import core.ResultKt;
import core.Unit;

import continuation.Continuation;

import intrinsics.IntrinsicsKt;

import functions.Function1;
import functions.Function2;

public abstract class CoroutineBuildersKt {
    private static final void resumeWithException(Continuation continuation, Throwable th) {
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(Result.constructorImpl(ResultKt.createFailure(th)));
        throw rethrow(th);
    }

    /**
     * continuation is the coroutine to start, and completion only hears about a failure; on
     * success completion is not touched here.
     */
    public static final void startCoroutineCatching(Continuation continuation, Continuation completion) {
        try {
            Continuation continuationIntercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedKt.resumeCancellableWith$default(continuationIntercepted, Result.constructorImpl(Unit.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    /**
     * function2 is bound to receiver obj with continuation as its completion, and function1 is
     * handed to resumeCancellableWith unchanged.
     */
    public static final void launchCoroutine(Function2 function2, Object obj, Continuation continuation, Function1 function1) {
        try {
            Continuation continuationIntercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function2, obj, continuation));
            Result.Companion companion = Result.Companion;
            DispatchedKt.resumeCancellableWith(continuationIntercepted, Result.constructorImpl(Unit.INSTANCE), function1);
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    // Bit 4 of mask means no onCancellation handler was given
    public static void launchCoroutine$default(Function2 function2, Object obj, Continuation continuation, Function1 function1, int mask, Object unused) {
        launchCoroutine(function2, obj, continuation, (mask & 4) != 0 ? null : function1);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
