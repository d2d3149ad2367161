/*
 * Holder whose final fields are copied from a no0 builder: a zg0, a Context and a weak Context
 * reference, each with a getter. d passes the context and the zg0's f field to q1.s_2, and e wraps
 * the context and zg0 in a new fo2.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class oo0 {
    private final zg0 a;
    private final Context b;
    private final WeakReference<Context> c;

    /**
     * The mo0 argument is never read; only the builder's three fields are copied.
     */
    oo0(no0 builder, mo0 marker) {
        this.a = builder.a;
        this.b = builder.b;
        this.c = builder.c;
    }

    final Context a() {
        return this.b;
    }

    final WeakReference<Context> b() {
        return this.c;
    }

    final zg0 c() {
        return this.a;
    }

    final String d() {
        return q1.s_2.d().K(this.b, this.a.f);
    }

    public final fo2 e() {
        return new fo2(new q1.i_2(this.b, this.a));
    }
}
