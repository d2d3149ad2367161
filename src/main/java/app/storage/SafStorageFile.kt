/*
 * Adapts a DocumentFile to StorageFile, forwarding each operation to it or to the context's
 * content resolver. Every DocumentFile it hands back, such as a created child or the parent, is
 * wrapped in a new SafStorageFile with the same context and factory.
 */
package app.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.InputStream
import java.io.OutputStream

/**
 * StorageFile backed by a DocumentFile of a permitted SAF tree.
 */
class SafStorageFile(
    context: Context,
    builder: FileFactory,
    val documentFile: DocumentFile
) : StorageFile(context, builder) {

    /**
     * Null in gives null out, so a failed create or a missing parent becomes null.
     */
    private fun wrap(file: DocumentFile?): SafStorageFile? {
        return file?.let { SafStorageFile(context, builder, it) }
    }

    override fun createFile(name: String): StorageFile? {
        // The MIME type is the same for every name, whatever its extension.
        return wrap(documentFile.createFile("application/octet-stream", name))
    }

    override fun createDirectory(name: String): StorageFile? {
        return wrap(documentFile.createDirectory(name))
    }

    /**
     * This never answers null, despite the nullable return type.
     */
    override fun hasChild(name: String): Boolean? {
        return documentFile.findFile(name) != null
    }

    override fun getParent(): StorageFile? {
        return wrap(documentFile.parentFile)
    }

    override fun getName(): String {
        // A document with no name gives "".
        return documentFile.name ?: ""
    }

    override fun getUri(): Uri {
        return documentFile.uri
    }

    override fun isFile(): Boolean {
        return documentFile.isFile
    }

    /**
     * The file system path of the document, so that it equals the path the watchers report.
     */
    override fun getPath(): String {
        val uri = documentFile.uri
        return ResolvedPath.DEFAULT.resolve(context, uri)?.resolvePath() ?: uri.toString()
    }

    override fun exists(): Boolean {
        return documentFile.exists()
    }

    override fun canWrite(): Boolean {
        return documentFile.canWrite()
    }

    override fun openOutputStream(): OutputStream? {
        // Any exception while opening, such as a missing document or a lost permission, gives
        // null.
        return runCatching { context.contentResolver.openOutputStream(documentFile.uri) }.getOrNull()
    }

    override fun openInputStream(): InputStream? {
        return runCatching { context.contentResolver.openInputStream(documentFile.uri) }.getOrNull()
    }

    override fun lastModified(): Long {
        return documentFile.lastModified()
    }

    override fun length(): Long {
        return documentFile.length()
    }

    override fun isDirectory(): Boolean {
        return documentFile.isDirectory
    }

    /**
     * A document provider deletes a directory with its contents, so recursive needs no walk here.
     */
    override fun delete(recursive: Boolean, scanMedia: Boolean): Boolean {
        val deleted = documentFile.delete()
        // Media is scanned only after a delete that succeeded.
        if (deleted && scanMedia) {
            scanMedia()
        }
        return deleted
    }
}
