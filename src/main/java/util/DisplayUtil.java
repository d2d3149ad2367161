/*
 * Converts dp to whole pixels with the system display density, rounding half up.
 */
package util;

import android.content.res.Resources;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + .5f);
    }
}
