/*
 * Clamps an int into the inclusive range min to max; for example, 15 clamped to 0..10 gives 10.
 */
package app.util;

import c3.c_2;

public final class MathUtils extends MathUtilsBase {

    public static int clamp(int value, int min, int max) {
        c_2.e(min <= max, "min (%s) must be less than or equal to max (%s)", min, max);
        return Math.min(Math.max(value, min), max);
    }
}
