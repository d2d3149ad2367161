/*
 * Each helper runs its call inside try/catch, and any Throwable is wrapped by m_2.a and then l_2.a
 * and passed to a continuation's f instead of being thrown. startCancellableDefault ignores marker
 * and forwards to startCancellable.
 */
package app.coroutine;

import i4.l_2;
import i4.m_2;
import i4.s_2;

import kotlinx.coroutines.internal.e_2;

import m4.d_2;

import n4.b_2;

import t4.p_2;

public final class CoroutineHelpers {
	public static void resumeUnit(d_2<? super s_2> c, d_2<?> continuation) {
		try {
			e_2.c(
					b_2.b(c),
					l_2.a(s_2.a),
					null,
					2,
					null
			);
		} catch (Throwable e) {
			// The failure goes to the second argument, continuation, not to c.
			continuation.f(l_2.a(m_2.a(e)));
		}
	}

	public static final <R, T> void startCancellable(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver,
			d_2<? super T> completion, t4.l_2<? super Throwable, s_2> onCancellation) {
		try {
			d_2 intercepted = b_2.b(b_2.a(block, receiver, completion));
			e_2.b(intercepted, l_2.a(s_2.a), onCancellation);
		} catch (Throwable e) {
			completion.f(l_2.a(m_2.a(e)));
		}
	}

	// bit 4 of the mask leaves out the cancellation handler
	public static void startCancellableDefault(p_2 block, Object receiver, d_2 completion, t4.l_2 onCancellation, int mask, Object marker) {
		startCancellable(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
	}
}
