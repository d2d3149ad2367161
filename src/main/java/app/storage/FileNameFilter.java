package app.storage;

import java.io.File;
import java.io.FilenameFilter;

import u4.i_2;

/**
 * Filter for RawDocumentFile.hasPermission: each entry name is checked against the name given at
 * construction.
 */
final class FileNameFilter implements FilenameFilter {
    final String name;

    FileNameFilter(String str) {
        this.name = str;
    }

    @Override
    public final boolean accept(File dir, String name2) {
        return i_2.a(name2, this.name);
    }
}
