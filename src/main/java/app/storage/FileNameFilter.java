package app.storage;

import java.io.File;
import java.io.FilenameFilter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Filter for RawDocumentFile.hasChild: each entry name is checked against the name given at
 * construction.
 */
final class FileNameFilter implements FilenameFilter {
    final String name;

    FileNameFilter(String str) {
        this.name = str;
    }

    @Override
    public final boolean accept(File dir, String name2) {
        return Intrinsics.areEqual(name2, this.name);
    }
}
