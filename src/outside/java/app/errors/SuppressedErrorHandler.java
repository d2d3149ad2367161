/*
 * Attaches the second throwable to the first as a suppressed exception, after rejecting null for
 * either argument.
 */
package app.errors;

import kotlin.jvm.internal.Intrinsics;

import app.platform.ErrorHandler;

public class SuppressedErrorHandler extends ErrorHandler {
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Throwable.addSuppressed throws IllegalArgumentException when both arguments are the same
        // object.
        cause.addSuppressed(exception);
    }
}
