/*
 * Starts coroutines and bare continuations through the dispatcher's cancellable resume path,
 * reporting any startup failure to the completion. Each of the three start methods intercepts its
 * coroutine or continuation, resumes it with Unit through DispatchedContinuationKt, and on any
 * throwable calls resumeWithFailure. That helper first resumes the completion with a failed Result
 * and then lets the throwable escape through sneakyThrow, so the caller sees the error both ways.
 */
package app.coroutine;

import functions.OneArgFunction;
import functions.TwoArgFunction;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutinesKt {

    /** Resumes the completion with the failure, then rethrows it. */
    private static final void resumeWithFailure(Continuation completion, Throwable e) {
        try {
            Result.Companion companion = Result.Companion;
            // The completion is resumed with the failure before the throw, so the awaiting
            // continuation learns of it even though the caller also gets the exception.
            completion.resumeWith(Result.constructor_impl(ResultKt.createFailure(e)));
            throw e;
        } catch (Throwable undeclared) {
            // This catch also receives the throw just above, so this line is where the original
            // throwable leaves the method, unwrapped.
            throw sneakyThrow(undeclared);
        }
    }

    public static final void startCancellable(OneArgFunction fn, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(fn, completion));
            Result.Companion companion = Result.Companion;
            // Uses the defaulted variant with nulls, so no onCancellation callback is registered
            // for this start.
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, Result.constructor_impl(Unit.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    public static final void startCancellableWithReceiver(TwoArgFunction fn, Object receiver, Continuation completion, OneArgFunction onCancellation) {
        try {
            // Binds the receiver as the function's first argument when creating the coroutine.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(fn, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.constructor_impl(Unit.INSTANCE), onCancellation);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    public static final void startContinuationCancellable(Continuation continuation, Continuation completion) {
        try {
            // The continuation already exists, so it is only intercepted; any failure is still
            // reported to completion, not to this continuation.
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, Result.constructor_impl(Unit.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    /** Default-argument variant: bit 4 of the mask drops onCancellation. */
    public static void startCancellableWithReceiver$default(TwoArgFunction fn, Object receiver, Continuation completion, OneArgFunction onCancellation, int mask, Object unused) {
        // Example: mask 5 has the 4 bit set, so null is passed; mask 0 passes onCancellation
        // through unchanged.
        startCancellableWithReceiver(fn, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
