/*
 * Contract for building path elements from files while collecting suppressed IOExceptions.
 */
package app.di;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ElementsMaker {
    Object[] makeElements(Object pathList, List<File> files, List<IOException> suppressedExceptions);
}
