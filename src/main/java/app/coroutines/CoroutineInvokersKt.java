/*
 * Runs a suspendable block directly on the calling thread instead of dispatching it.
 * runUndispatched reports the block's outcome to a continuation, while executeInScope feeds it
 * into a job's completion and returns either the value or the suspension marker.
 */
package app.coroutines;

import internal.JobSupport;
import internal.ThreadContextKt;

import core.Result;
import core.ResultKt;

import continuation.Continuation;
import continuation.CoroutineContext;

import intrinsics.IntrinsicsKt;

import debug.DebugProbesKt;

import functions.Function2;

import collections.TypeIntrinsics;

import job.CompletedExceptionally;
import job.JobSupportKt;

public abstract class CoroutineInvokersKt {
    /**
     * The context's thread state is set before the call and restored in finally, so it is reverted
     * whether the block returns, suspends or throws. A thrown exception resumes the probed
     * continuation with a failure instead of propagating.
     */
    public static final void runUndispatched(Function2 function2, Object receiver, Continuation continuation) {
        Object result;
        Continuation continuationProbeCoroutineCreated = DebugProbesKt.probeCoroutineCreated(continuation);
        try {
            CoroutineContext context = continuation.getContext();
            Object oldThreadContext = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(function2, 2)).invoke(receiver, continuationProbeCoroutineCreated);
            } finally {
                ThreadContextKt.restoreThreadContext(context, oldThreadContext);
            }
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
            continuationProbeCoroutineCreated.resumeWith(Result.constructorImpl(ResultKt.createFailure(th)));
            return;
        }
        // On COROUTINE_SUSPENDED the block holds the continuation and resumes it later, so
        // resuming here too would complete it twice.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            Result.Companion companion2 = Result.Companion;
            continuationProbeCoroutineCreated.resumeWith(Result.constructorImpl(result));
        }
    }

    public static final Object executeInScope(JobSupport jobSupport, Object receiver, Function2 function2) {
        Object result;
        try {
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(function2, 2)).invoke(receiver, jobSupport);
        } catch (Throwable th) {
            result = new CompletedExceptionally(th, false, 2, null);
        }
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        Object state = jobSupport.makeCompletingOnce$kotlinx_coroutines_core(result);
        // The job waits for its children to complete, so the call reports suspension.
        if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        // unboxState yields the plain value of a normal completion.
        if (!(state instanceof CompletedExceptionally)) {
            return JobSupportKt.unboxState(state);
        }
        throw rethrow(((CompletedExceptionally) state).cause);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
