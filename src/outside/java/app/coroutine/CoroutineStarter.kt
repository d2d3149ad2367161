/*
 * Starts a suspending block directly on the calling thread instead of through a dispatcher, using
 * kotlinx.coroutines internals. One method runs a block against a plain completion continuation.
 * The other runs it as the body of a ScopeCoroutine and hands back what a suspend function
 * returns: the value, COROUTINE_SUSPENDED, or a thrown exception.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Helpers that start a coroutine block undispatched, built on internals of [kotlinx.coroutines].
 */
object CoroutineStarter {

    @JvmStatic
    fun <R, T> startCoroutineUndispatched(
        block: suspend R.() -> T, receiver: R, completion: Continuation<T>
    ) {
        val probeCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // The completion context's thread-local elements are installed for the call and
            // restored in the finally, even when the block throws.
            val oldValue = updateThreadContext(context, null)
            try {
                @Suppress("UNCHECKED_CAST")
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, probeCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A throw is delivered to the completion instead of the caller, and the return
            // prevents a second resume.
            probeCompletion.resumeWithException(e)
            return
        }
        // On suspension, the block resumes the completion itself later.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            probeCompletion.resume(result as T)
        }
    }

    @JvmStatic
    fun <T, R> startUndispatchedAndAwait(
        s: ScopeCoroutine<T>,
        receiver: R,
        block: suspend R.() -> T
    ): Any? {
        // Links s to its parent job before the block can run.
        s.initParentJob()
        val result: Any? =
            try {
                @Suppress("UNCHECKED_CAST")
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, s)
            } catch (e: Throwable) {
                // Wrapping lets a failure pass through makeCompletingOnce like a normal result.
                CompletedExceptionally(e)
            }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = s.makeCompletingOnce(result)
        // children are still running, so the caller stays suspended
        if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
        if (state is CompletedExceptionally) throw recoverStackTrace(state.cause, s.uCont)
        return state.unboxState()
    }

}
