package app.transfer.task;

/**
 * Holds a constant zero value.
 */
public final class Defaults {
    private static final int zero = 0;
    /**
     * Single shared instance; the private constructor prevents any other.
     */
    public static final Defaults INSTANCE = new Defaults();

    /**
     * Prevents external construction.
     */
    private Defaults() {
    }

    /**
     * Returns the zero.
     */
    public final int getZero() {
        return zero;
    }
}
