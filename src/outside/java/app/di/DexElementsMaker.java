/*
 * Builds class-path element arrays by reflectively calling a named method on the given path-list
 * object, with the method chosen by mode.
 */
package app.di;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class DexElementsMaker implements OptimizedElementsMaker {
    // 0: calls makePathElements, 1: calls makeDexElements
    private final int mode;

    DexElementsMaker() {
        mode = 0;
    }

    DexElementsMaker(byte[] marker) {
        mode = 1;
    }

    @Override
    public final Object[] makeElements(Object dexPathList, ArrayList files, File optimizedDirectory, ArrayList suppressedExceptions) {
        // The two branches pass the same three values with different declared parameter types:
        // ArrayList for makeDexElements and List for makePathElements.
        return (Object[]) (mode != 0
                ? InternalUtils.invokeWithThreeArgs(dexPathList, "makeDexElements", Object[].class, ArrayList.class, files, File.class, optimizedDirectory, ArrayList.class, suppressedExceptions)
                : InternalUtils.invokeWithThreeArgs(dexPathList, "makePathElements", Object[].class, List.class, files, File.class, optimizedDirectory, List.class, suppressedExceptions));
    }
}
