/*
 * Builds path elements reflectively by calling makePathElements on the path-list object, using one
 * of two signatures chosen by mode.
 */
package app.di;

import java.io.File;
import java.util.List;

final class PathElementsMaker implements ElementsMaker {
    // 0: makePathElements(List), 1: makePathElements(List, File, List)
    private final int mode;

    PathElementsMaker() {
        mode = 0;
    }

    PathElementsMaker(byte[] marker) {
        mode = 1;
    }

    @Override
    public final Object[] makeElements(Object dexPathList, List pathList, List suppressedExceptions) {
        // Mode 1 passes null as the File argument; mode 0 passes the list alone and ignores
        // suppressedExceptions.
        return (Object[]) (mode != 0
                ? InternalUtils.invokeWithThreeArgs(dexPathList, "makePathElements", Object[].class, List.class, pathList, File.class, null, List.class, suppressedExceptions)
                : InternalUtils.invokeWithOneArg(dexPathList, "makePathElements", Object[].class, List.class, pathList));
    }
}
