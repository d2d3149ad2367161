/*
 * Runnable that stores a target and a string and, when run, passes the string to the target's c.f.
 */
package com.google.android.gms.internal.ads;

final class ll1 implements Runnable {
    private final ml1 f;
    private final String g;

    ll1(ml1 target, String value) {
        this.f = target;
        this.g = value;
    }

    @Override
    public final void run() {
        ml1 target = this.f;
        String value = this.g;
        target.c.f(value);
    }
}
