/*
 * Turns Android content, document and file uris into file-system paths. Resolver.resolve
 * dispatches on the document provider's authority or on the uri scheme. Provider-backed cases read
 * the "_data" column through queryData, while storage-volume documents map their volume id to a
 * mount point through resolveStoragePath. A result is a NormalPath when a concrete path was found
 * and an UnknownPath when only a volume-relative guess remains. resolve returns null when nothing
 * matches and swallows exceptions, so callers see null rather than a failure.
 */
package app.storage;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class ResolvedPath {
    /**
     * Resolver holds no state, so this one instance can serve every caller.
     */
    public static final Resolver DEFAULT = new Resolver(null);

    private ResolvedPath() {}

    /**
     * The no-argument constructor is private, and the nested subclasses reach it through this
     * marker constructor by passing null.
     */
    public ResolvedPath(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Yields the NormalPath's path; otherwise it casts to UnknownPath and takes that path, so
     * UnknownPath("ABCD-1234/DCIM") gives "ABCD-1234/DCIM". Any other subtype would fail the cast.
     */
    public final String resolvePath() {
        String path = getNormalPath();
        if (path == null) {
            path = ((UnknownPath) this).getPath();
        }
        return path;
    }

    /**
     * Null for any instance that is not a NormalPath, so callers can test for a confirmed path.
     */
    public final String getNormalPath() {
        NormalPath normalPath = (NormalPath) (!(this instanceof NormalPath) ? null : this);
        return normalPath != null ? normalPath.getPath() : null;
    }

    /**
     * A path that was found on an existing storage root or returned by a provider.
     */
    public static final class NormalPath extends ResolvedPath {
        private final String path;

        public NormalPath(String path) {
            super(null);
            Intrinsics.checkNotNullParameter(path, "path");
            this.path = path;
        }

        public final String getPath() {
            return this.path;
        }

        /**
         * Equality needs the same class and the same path, so NormalPath("/a") never equals
         * UnknownPath("/a").
         */
        @Override
        public boolean equals(Object o) {
            if (this != o) {
                return (o instanceof NormalPath) && Intrinsics.areEqual(this.path, ((NormalPath) o).path);
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            String str = this.path;
            return str != null ? str.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Normal(path=" + this.path + ")";
        }
    }

    /**
     * A best-effort path whose storage volume could not be located, such as a bare volume id
     * joined with a relative path.
     */
    public static final class UnknownPath extends ResolvedPath {
        private final String path;

        public UnknownPath(String path) {
            super(null);
            Intrinsics.checkNotNullParameter(path, "path");
            this.path = path;
        }

        public final String getPath() {
            return this.path;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                return (o instanceof UnknownPath) && Intrinsics.areEqual(this.path, ((UnknownPath) o).path);
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            String str = this.path;
            return str != null ? str.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Unknown(path=" + this.path + ")";
        }
    }

    public static final class Resolver {
        private Resolver() {}

        public Resolver(DefaultConstructorMarker marker) {
            this();
        }

        // Returns the "_data" column of the first matching row, or null.
        private final String queryData(Context context, Uri uri, String selection, String[] args) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            String data;
            // Leaving this labelled block with break closes the cursor and returns the value.
            // Every other exit that holds a cursor falls through to close it and return null.
            found: {
                try {
                    // A null context makes this throw NullPointerException, which the Exception
                    // handler turns into null.
                    Intrinsics.checkNotNull(context);
                    cursor = context.getContentResolver().query(uri, projection, selection, args, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        break found;
                    }
                    // With no cursor there is nothing to close, so null returns at once.
                    if (cursor == null) {
                        return null;
                    }
                } catch (Exception e) {
                    // Exceptions such as a missing "_data" column from getColumnIndexOrThrow are
                    // swallowed, and an open cursor still reaches the close below.
                    if (cursor == null) {
                        return null;
                    }
                } catch (Throwable e) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw e;
                }
                cursor.close();
                return null;
            }
            cursor.close();
            return data;
        }

        // Finds the mount point of a storage volume: first from the external cache dirs,
        // then under the usual storage roots.
        private final ResolvedPath resolveStoragePath(Context context, String id, Uri uri) {
            // getExternalCacheDirs has one entry per volume, with null for a volume that is
            // unavailable. The path up to and including the id is taken as the mount point. For id
            // "ABCD-1234" and "/storage/ABCD-1234/Android/data/x/cache", the index is 9 and the
            // prefix is "/storage/", giving "/storage/ABCD-1234".
            try {
                File[] externalCacheDirs = context.getExternalCacheDirs();
                if (externalCacheDirs != null) {
                    for (File dir : externalCacheDirs) {
                        if (dir != null) {
                            String absolutePath = dir.getAbsolutePath();
                            if (absolutePath != null) {
                                // The search is case-sensitive, and the first occurrence of the id
                                // wins.
                                int index = StringsKt.indexOf(absolutePath, id, 0, false);
                                if (index >= 0) {
                                    String prefix = absolutePath.substring(0, index);
                                    Intrinsics.checkNotNullExpressionValue(prefix, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
                                    String volumePath = prefix + id;
                                    return new NormalPath(volumePath);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
            try {
                // Fallback roots are tried in order: the two fixed ones first, then
                // SECONDARY_STORAGE and EXTERNAL_STORAGE when those variables are set. The first
                // root/id that exists is returned.
                ArrayList<String> roots = CollectionsKt.arrayListOf(new String[]{"/storage", "/storage/emulated"});
                String secondaryPath;
                try {
                    secondaryPath = System.getenv("SECONDARY_STORAGE");
                } catch (Throwable e) {
                    secondaryPath = null;
                }
                if (secondaryPath != null) {
                    roots.add(secondaryPath);
                }
                String externalPath;
                try {
                    externalPath = System.getenv("EXTERNAL_STORAGE");
                } catch (Throwable e) {
                    externalPath = null;
                }
                if (externalPath != null) {
                    roots.add(externalPath);
                }
                for (String root : roots) {
                    File file = new File(root, id);
                    if (!file.exists()) {
                        file = null;
                    }
                    if (file != null) {
                        String path = file.getPath();
                        Intrinsics.checkNotNullExpressionValue(path, "it.path");
                        return new NormalPath(path);
                    }
                }
            } catch (Throwable e) {
            }
            // Neither search found the volume, so the bare id is returned for the caller to join
            // with the relative path.
            return new UnknownPath(id);
        }

        /**
         * Each of these helpers compares the uri authority exactly; a uri with no authority
         * matches none of them.
         */
        private final boolean isDownloadsDocument(Uri uri) {
            return Intrinsics.areEqual("com.android.providers.downloads.documents", uri.getAuthority());
        }

        private final boolean isExternalStorageDocument(Uri uri) {
            return Intrinsics.areEqual("com.android.externalstorage.documents", uri.getAuthority());
        }

        private final boolean isGooglePhotosUri(Uri uri) {
            return Intrinsics.areEqual("com.google.android.apps.photos.content", uri.getAuthority());
        }

        private final boolean isMediaDocument(Uri uri) {
            return Intrinsics.areEqual("com.android.providers.media.documents", uri.getAuthority());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public final ResolvedPath resolve(Context context, Uri uri) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(uri, "uri");
            NormalPath result = null;
            try {
                // Document uris are handled by provider, and anything else by scheme, with content
                // checked before file.
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    if (isExternalStorageDocument(uri)) {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        Intrinsics.checkNotNullExpressionValue(documentId, "docId");
                        // Document ids have the form "<volume>:<relative path>"
                        Iterable parts = StringsKt.split(documentId, new String[]{":"}, false, 0);
                        // Empty parts are dropped, so "primary:" gives one segment and
                        // "primary:DCIM/a.jpg" gives two.
                        ArrayList segments = new ArrayList<>();
                        for (Object part : parts) {
                            if (((String) part).length() > 0) {
                                segments.add(part);
                            }
                        }
                        // An id with no non-empty parts makes get(0) throw, which the outer
                        // handler turns into null.
                        String volumeId = (String) segments.get(0);
                        String relativePath = "";
                        // A missing second segment leaves the relative path empty, so the volume
                        // root itself is resolved.
                        try {
                            relativePath = (String) segments.get(1);
                        } catch (Exception e) {}
                        // The primary volume, matched ignoring case, maps to the external storage
                        // directory, so "primary:DCIM/a.jpg" becomes that directory plus
                        // "/DCIM/a.jpg".
                        if (StringsKt.equals("primary", volumeId, true)) {
                            String root = Environment.getExternalStorageDirectory().toString();
                            String path = new File(root, relativePath).getPath();
                            Intrinsics.checkNotNullExpressionValue(path, "it");
                            return new NormalPath(path);
                        }
                        ResolvedPath volume = resolveStoragePath(context, volumeId, uri);
                        String volumePath = volume.resolvePath();
                        String path = new File(volumePath, relativePath).getPath();
                        ResolvedPath resolved;
                        // resolveStoragePath returns only NormalPath or UnknownPath, and the kind
                        // is kept. A found volume gives, say, "/storage/ABCD-1234/DCIM", and an
                        // unfound one gives UnknownPath("ABCD-1234/DCIM").
                        if (volume instanceof NormalPath) {
                            Intrinsics.checkNotNullExpressionValue(path, "path");
                            resolved = new NormalPath(path);
                        } else {
                            if (!(volume instanceof UnknownPath)) {
                                throw new NoWhenBranchMatchedException();
                            }
                            Intrinsics.checkNotNullExpressionValue(path, "path");
                            resolved = new UnknownPath(path);
                        }
                        return resolved;
                    }
                    if (isDownloadsDocument(uri)) {
                        Log.d("FileUtil", "DownloadsProvider");
                        String documentId = DocumentsContract.getDocumentId(uri);
                        Intrinsics.checkNotNullExpressionValue(documentId, "DocumentsContract.getDocumentId(uri)");
                        Iterable parts = StringsKt.split(documentId, new String[]{":"}, false, 0);
                        ArrayList segments = new ArrayList<>();
                        for (Object part : parts) {
                            if (((String) part).length() > 0) {
                                segments.add(part);
                            }
                        }
                        // The second part of the id ("raw:/path", "msf:12"), or the whole of a plain
                        // "12", is taken as the numeric row of the public downloads table.
                        String id = (String) segments.get(segments.size() > 1 ? 1 : 0);
                        // For "msf:12" or "12" the id parses, and the row's "_data" becomes the
                        // result. For "raw:/sdcard/a.pdf" Long.valueOf throws, the handler leaves
                        // id as "/sdcard/a.pdf", and that text is returned as the path.
                        try {
                            Uri downloadsUri = Uri.parse("content://downloads/public_downloads");
                            Long value = Long.valueOf(id);
                            Intrinsics.checkNotNullExpressionValue(value, "java.lang.Long.valueOf(id)");
                            Uri contentUri = ContentUris.withAppendedId(downloadsUri, value);
                            Intrinsics.checkNotNullExpressionValue(contentUri, "ContentUris.withAppended\u2026va.lang.Long.valueOf(id))");
                            id = queryData(context, contentUri, null, null);
                        } catch (Exception e) {}
                        // Null here means the query found no row or no "_data" value.
                        if (id != null) {
                            result = new NormalPath(id);
                        }
                        return result;
                    }
                    if (isMediaDocument(uri)) {
                        Log.d("FileUtil", "MediaProvider");
                        String documentId = DocumentsContract.getDocumentId(uri);
                        Intrinsics.checkNotNullExpressionValue(documentId, "docId");
                        Iterable parts = StringsKt.split(documentId, new String[]{":"}, false, 0);
                        ArrayList segments = new ArrayList<>();
                        for (Object part : parts) {
                            if (((String) part).length() > 0) {
                                segments.add(part);
                            }
                        }
                        String type = (String) segments.get(0);
                        Uri contentUri;
                        // Only image, video and audio ids map to a media table; any other type
                        // returns null without a query.
                        if (Intrinsics.areEqual("image", type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if (Intrinsics.areEqual("video", type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            if (!Intrinsics.areEqual("audio", type)) {
                                return result;
                            }
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        // The part after the colon is the row id, bound as a selection argument,
                        // so "image:42" queries the images table with _id = 42. A missing part
                        // throws, and the outer handler returns null.
                        String[] selectionArgs = {(String) segments.get(1)};
                        Intrinsics.checkNotNullExpressionValue(contentUri, "contentUri");
                        String path = queryData(context, contentUri, "_id=?", selectionArgs);
                        if (path != null) {
                            result = new NormalPath(path);
                        }
                        return result;
                    }
                } else {
                    if (StringsKt.equals("content", uri.getScheme(), true)) {
                        Log.d("FileUtil", "MediaStore (and general)");
                        String lastPathSegment;
                        // For this provider the last path segment itself is taken as the path,
                        // with no query.
                        if (isGooglePhotosUri(uri)) {
                            lastPathSegment = uri.getLastPathSegment();
                        } else {
                            // Other content uris are resolved by reading their own "_data" column.
                            lastPathSegment = queryData(context, uri, null, null);
                        }
                        if (lastPathSegment != null) {
                            Intrinsics.checkNotNullExpressionValue(lastPathSegment, "it");
                            result = new NormalPath(lastPathSegment);
                        }
                        return result;
                    }
                    if (StringsKt.equals("file", uri.getScheme(), true)) {
                        Log.d("FileUtil", "File");
                        // A file uri already carries the path; a null path leaves the result null.
                        String path = uri.getPath();
                        if (path != null) {
                            Intrinsics.checkNotNullExpressionValue(path, "it");
                            result = new NormalPath(path);
                        }
                    }
                }
            } catch (Exception e) {}
            // Reached with null for unmatched authorities and schemes, or after any swallowed
            // exception.
            return result;
        }
    }

}
