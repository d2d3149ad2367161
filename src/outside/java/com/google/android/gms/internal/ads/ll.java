/*
 * Two constants, each carrying a fixed number: zza returns that number and b maps a number back to
 * its constant.
 */
package com.google.android.gms.internal.ads;

public enum ll implements ad3 {
    UNSPECIFIED(0),
    IN_MEMORY(1);

    private final int f;

    static {
        new jl();
    }

    ll(int value) {
        this.f = value;
    }

    public static bd3 d() {
        return kl.a;
    }

    @Override
    public final String toString() {
        // For example, IN_MEMORY prints its class name and identity hash in hex, followed by
        // number=1 name=IN_MEMORY.
        return "<" + ll.class.getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.f + " name=" + name() + '>';
    }

    public final int zza() {
        return this.f;
    }

    // Maps a stored number to its constant, or null when the number is unknown.
    public static ll b(int value) {
        if (value == 0) {
            return UNSPECIFIED;
        }
        // Any number other than 0 or 1, negative ones included, gives null.
        if (value != 1) {
            return null;
        }
        return IN_MEMORY;
    }
}
