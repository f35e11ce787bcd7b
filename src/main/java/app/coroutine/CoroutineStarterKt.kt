@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs the block in the current thread until its first suspension, with the thread context
 * of [completion] installed while it runs.
 */
@Suppress("UNCHECKED_CAST")
public fun <T> (suspend () -> T).startCoroutineUndispatched(completion: Continuation<T>) {
    // All later resumes go to actualCompletion, which debug probes may have wrapped, never to the
    // raw completion.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The thread context elements of completion's context stay installed only while the block
        // runs up to its first suspension; oldValue holds what must be put back.
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function1<Continuation<T>, Any?>).invoke(actualCompletion)
        } finally {
            // This is in finally so the caller's thread context comes back whether the block
            // returns, suspends or throws.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // An exception thrown before the first suspension goes to the completion, not to the
        // caller. The return keeps a failed start from also being resumed with a value.
        actualCompletion.resumeWithException(e)
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the completion itself later, so resuming
    // here would complete it twice.
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resume(value as T)
    }
}

/**
 * Runs the block with [receiver] in the current thread until its first suspension, with the
 * thread context of [completion] installed while it runs.
 */
@Suppress("UNCHECKED_CAST")
public fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    // Same sequence as the receiver-less overload; the receiver is passed as the first argument.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resume(value as T)
    }
}

/**
 * Runs the block in the current thread until its first suspension, without touching the thread context.
 */
@Suppress("UNCHECKED_CAST")
public fun <T> (suspend () -> T).startCoroutineUnintercepted(completion: Continuation<T>) {
    // Unlike startCoroutineUndispatched, no thread context elements are installed around the
    // block.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        (this as Function1<Continuation<T>, Any?>).invoke(actualCompletion)
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resume(value as T)
    }
}

/**
 * Runs the block with [receiver] in the current thread until its first suspension, without
 * touching the thread context.
 */
@Suppress("UNCHECKED_CAST")
public fun <R, T> (suspend R.() -> T).startCoroutineUnintercepted(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resume(value as T)
    }
}

/**
 * Runs [resultCall] on [scope] and completes the scope with its result, returning
 * [COROUTINE_SUSPENDED] while the scope still waits for children.
 */
@Suppress("UNCHECKED_CAST")
public fun <T, R> runScoped(scope: ScopeCoroutine<T>, caller: R, resultCall: suspend R.() -> T): Any? {
    // The scope is the block's continuation. A synchronous throw is wrapped so that it takes the
    // same completion path as a returned value.
    val result = try {
        (resultCall as Function2<R, Continuation<T>, Any?>).invoke(caller, scope)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    // COMPLETING_WAITING_CHILDREN means children are still running. The scope finishes when they
    // do, so the caller is told to suspend.
    val state = scope.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        throw state.cause
    }
    // A plain value is unwrapped from the scope's internal state box before it is returned.
    return state.unboxState()
}

/**
 * Like [runScoped], but a timeout raised by [scope] itself does not throw; the block's own
 * result is returned instead.
 */
@Suppress("UNCHECKED_CAST")
public fun <T, R> runScopedWithTimeout(scope: ScopeCoroutine<T>, caller: R, resultCall: suspend R.() -> T): Any? {
    val result = try {
        (resultCall as Function2<R, Continuation<T>, Any?>).invoke(caller, scope)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = scope.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout raised for this very scope is absorbed. Any other cause, including a
        // timeout from a nested scope, propagates.
        if (cause !is TimeoutCancellationException || cause.coroutine !== scope) {
            throw cause
        }
        // The timeout is dropped in favour of the block's own outcome: its exception if it threw,
        // otherwise its value.
        if (result is CompletedExceptionally) {
            throw result.cause
        }
        return result
    }
    return state.unboxState()
}
