/*
 * Wraps a java.io.File as a StorageFile and answers each query or edit directly through the File
 * API. The name, path and uri are computed on first use by Kotlin lazy values whose providers read
 * the wrapped file, and are then cached. Children and parents come back as new instances built by
 * wrapFile. Most failures end as null or false rather than an exception; createFile is the one
 * method that lets IOException through.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import exceptions.PermissionDeniedException;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RawDocumentFile extends StorageFile {

    private final Lazy<String> name;

    private final Lazy<String> path;

    private final Lazy<Uri> uri;

    private final File file;

    final class NameProvider extends Lambda<String> implements Function0<String> {
        NameProvider() {
            super(0);
        }

        @Override
        public final String invoke() {
            return RawDocumentFile.this.getFile().getName();
        }
    }

    final class PathProvider extends Lambda<String> implements Function0<String> {
        PathProvider() {
            super(0);
        }

        @Override
        public final String invoke() {
            return RawDocumentFile.this.getFile().getPath();
        }
    }

    final class UriProvider extends Lambda<Uri> implements Function0<Uri> {
        final Context context;

        UriProvider(Context context) {
            super(0);
            this.context = context;
        }

        // Prefers a FileProvider content uri on API 24+, else a file uri.
        @Override
        public final Uri invoke() {
            Uri fileUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // The authority is the app's package name plus ".fileprovider". Any throwable
                    // here, such as a file outside the provider's configured roots, leaves fileUri
                    // null, so the file uri below is used.
                    fileUri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", RawDocumentFile.this.getFile());
                } catch (Throwable th) {
                }
            }
            return fileUri == null ? Uri.fromFile(RawDocumentFile.this.getFile()) : fileUri;
        }
    }

    /**
     * Children and parents built here get this instance's context and builder, so a whole tree of
     * wrappers uses the same factory.
     */
    private final RawDocumentFile wrapFile(File file2) {
        return new RawDocumentFile(getContext(), getBuilder(), file2);
    }

    @Override
    public boolean canWrite() {
        return this.file.canWrite();
    }

    @Override
    public StorageFile createDirectory(String name2) {
        Intrinsics.checkNotNullParameter(name2, "name");
        try {
            File child = new File(this.file, name2);
            // mkdir creates only the last segment and returns false if the entry already exists or
            // the parent is missing; both cases end in null.
            if (child.mkdir()) {
                return wrapFile(child);
            }
        } catch (Throwable th) {
        }
        return null;
    }

    @Override
    public boolean delete(boolean recursive, boolean scanMedia) {
        try {
            // Children are removed depth first. Each is wrapped and deleted with recursive set and
            // the same scanMedia flag, so every deleted child triggers its own scan.
            if (recursive && this.file.isDirectory()) {
                File[] listFiles = this.file.listFiles();
                if (listFiles != null) {
                    for (File it : listFiles) {
                        Intrinsics.checkNotNullExpressionValue(it, "it");
                        wrapFile(it).delete(true, scanMedia);
                    }
                }
            }
            // The boolean from delete is ignored and success is judged by exists afterwards. A
            // directory left non-empty by a failed child returns false, and an entry that was
            // already absent returns true.
            this.file.delete();
            if (!this.file.exists()) {
                if (scanMedia) {
                    scanMedia();
                }
                return true;
            }
            return false;
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        return this.file.exists();
    }

    public final File getFile() {
        return this.file;
    }

    @Override
    public String getName() {
        return this.name.getValue();
    }

    @Override
    public StorageFile getParent() {
        File parentFile = this.file.getParentFile();
        if (parentFile != null) {
            return wrapFile(parentFile);
        }
        return null;
    }

    @Override
    public String getPath() {
        return this.path.getValue();
    }

    @Override
    public Uri getUri() {
        return this.uri.getValue();
    }

    @Override
    public Boolean hasChild(String name2) {
        Intrinsics.checkNotNullParameter(name2, "name");
        // The filter keeps only entries whose name equals the argument exactly. File.list yields
        // null when this is not a directory or cannot be read, and that gives a null answer rather
        // than false.
        String[] list = this.file.list(new FileNameFilter(name2));
        if (list != null) {
            return Boolean.valueOf(list.length != 0);
        }
        return null;
    }

    @Override
    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return !this.file.isDirectory();
    }

    @Override
    public long lastModified() {
        return this.file.lastModified();
    }

    @Override
    public long length() {
        return this.file.length();
    }

    @Override
    public FileInputStream openInputStream() {
        FileInputStream it = null;
        try {
            // An unreadable file or a failed open both end with null instead of a stream.
            if (this.file.canRead()) {
                it = new FileInputStream(this.file);
            } else {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
        }
        return it;
    }

    @Override
    public FileOutputStream openOutputStream() {
        FileOutputStream it = null;
        try {
            // canWrite is false for a file that does not exist, so this cannot create one; call
            // createFile first. The new stream truncates an existing file.
            if (this.file.canWrite()) {
                it = new FileOutputStream(this.file);
            } else {
                throw new PermissionDeniedException();
            }
        } catch (Exception e) {
        }
        return it;
    }

    @Override
    public StorageFile createFile(String name2) throws IOException {
        Intrinsics.checkNotNullParameter(name2, "name");
        File child = new File(this.file, name2);
        // createNewFile returns false when the entry already exists, which gives null. An
        // IOException, for example for a missing parent, propagates to the caller.
        return child.createNewFile() ? wrapFile(child) : null;
    }

    public RawDocumentFile(Context context, StorageFile.FileFactory builder, File file2) {
        super(context, builder);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(builder, "builder");
        Intrinsics.checkNotNullParameter(file2, "file");
        this.file = file2;
        this.name = LazyKt.lazy(new NameProvider());
        this.path = LazyKt.lazy(new PathProvider());
        // Nothing is read from disk here; the providers run on the first getName, getPath or
        // getUri call.
        this.uri = LazyKt.lazy(new UriProvider(context));
    }
}
