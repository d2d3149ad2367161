/*
 * Gives one file API over both plain filesystem paths and Storage Access Framework documents.
 * Subclasses supply the primitives (name, path, URI, streams, delete), and the base class builds
 * listing, counting, equality by path and MD5 hashing on top of them. FileFactory picks the
 * concrete kind for each path: a path under a permitted SAF root is wrapped as a SafStorageFile,
 * and any other path as a RawDocumentFile around java.io.File. Children from listFiles go back
 * through the same factory, so a whole tree shares one permitted-root list, which is read and
 * replaced only while holding its lock.
 */
package app.storage

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.storage.transfer.DocumentFileLookup
import logging.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

abstract class StorageFile(
    val context: Context,
    val builder: FileFactory
) {


    @Throws(IOException::class)
    abstract fun createFile(name: String): StorageFile?

    abstract fun createDirectory(name: String): StorageFile?

    fun findChild(name: String): StorageFile? {
        // Compares names exactly and returns null both when nothing matches and when the folder
        // cannot be listed at all.
        return listFiles()?.firstOrNull { it.getName() == name }
    }

    /**
     * FileTransfer treats a null result as missing permission and aborts the step that asked.
     */
    abstract fun hasChild(name: String): Boolean?

    abstract fun getParent(): StorageFile?

    abstract fun getName(): String

    abstract fun getUri(): Uri

    abstract fun isFile(): Boolean


    /**
     * Only getPath() is compared, so a SAF handle and a raw handle for the same path are equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? StorageFile)?.getPath() == getPath()
    }

    abstract fun getPath(): String

    abstract fun exists(): Boolean

    abstract fun canWrite(): Boolean

    abstract fun openOutputStream(): OutputStream?

    abstract fun openInputStream(): InputStream?

    abstract fun lastModified(): Long
    abstract fun length(): Long

    /**
     * Only files are counted, never directories. Example: a folder with 2 files and one subfolder
     * holding 3 files gives 2 without recursion and 5 with it. A file itself, or a folder that
     * cannot be listed, gives 0.
     */
    fun countFiles(recursive: Boolean): Int {

        if (isFile()) {
            return 0
        }

        var count = 0;

        for (file in listFiles() ?: emptyList()) {
            if (file.isFile()) {
                count += 1;
            }
            else if (recursive) {
                count += file.countFiles(recursive)
            }
        }

        return count;
    }

    /**
     * A non-empty java.io listing wins outright. An empty or null one goes on to SAF, and the
     * plain result then only decides between an empty list and null at the end.
     */
    fun listFiles(): List<StorageFile>? {

        // Try regular files
        val list = File(getPath()).listFiles()?.map { file ->
            builder.createFile(file.path)
        }
        if (list?.isNotEmpty() == true) {
            return list
        }

        // Try SAF Files
        var documentFiles: Array<DocumentFile>? = null
        // If the factory returns a non-SAF file, the cast gives null and documentFiles stays null
        // without failing, so the tree-URI fallback below is not tried.
        val safResult = runCatching {
            documentFiles = (builder.createFile(getPath()) as? SafStorageFile)
                ?.documentFile
                ?.listFiles()
        }

        // Fall back to the tree URI only if the SAF lookup failed
        if (safResult.isFailure) {
            runCatching {
                documentFiles = DocumentFile.fromTreeUri(context, getUri())?.listFiles()
            }
        }

        // Return an empty list if the folder exists, otherwise null
        return documentFiles?.map { SafStorageFile(context, builder, it) }
            ?: if (list != null) emptyList() else null
    }

    abstract fun isDirectory(): Boolean

    fun scanMedia() {
        MediaScanHelper.scanFile(this.context, getPath());
    }

    abstract fun delete(recursive: Boolean = true, scanMedia: Boolean = true) : Boolean

    /**
     * Returns null when MD5 is unavailable or the stream cannot be opened (a null stream fails the
     * !! and is caught). A read error is rethrown as RuntimeException. The stream is always
     * closed.
     */
    fun computeMd5() : String? {
        val digest: MessageDigest = try {
            MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

        var inputStream: InputStream;
        try {
            inputStream = openInputStream()!!
        } catch (e: Exception) {
            return null
        }

        try {
            var bytesRead: Int

            // The loop also stops if read returns 0, not only at end of stream (-1).
            while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                digest.update(buffer, 0, bytesRead)
            }
        } catch (e: IOException) {
            throw RuntimeException("Unable to process file for MD5", e)
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
                Logger.log("Exception on closing MD5 input stream")
            }
        }
        val m = digest.digest()
        // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a digest
        // starting with 0x0a gives 31 hex digits, and the %32s padding with spaces turned into '0'
        // restores 32.
        val bi = BigInteger(1, m)

        return String.format("%32s", bi.toString(16)).replace(' ', '0')
    }

    /**
     * Fire-and-forget scan with no callback. Every Throwable is swallowed, so callers get no
     * failure signal.
     */
    companion object MediaScanHelper {
        fun scanFile(context: Context, path: String) {
            try {
                MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
            } catch (ignored: Throwable) {
            }
        }

    }

    /**
     * Thread safe
     */
    class FileFactory(
        private val context: Context,
        private val safPermittedUriList: java.util.ArrayList<String>
    ) {

        /**
         * Falls back to a raw File even when the path lies under a permitted root but the document
         * lookup returned null.
         */
        fun createFile(path: String): StorageFile {
            return findPermittedFile(context, path)?.let { SafStorageFile(context, this, it) }
                ?: RawDocumentFile(context, this, File(path))
        }

        /**
         * Example: root "/storage/X" and path "/storage/X/a/b.txt" give completeFileName
         * "/a/b.txt", and "a/b.txt" is looked up under the root document. "/storage/Xy" does not
         * match because of the trailing "/" check.
         */
        private fun findPermittedFile(context: Context, path: String): androidx.documentfile.provider.DocumentFile? {
            synchronized(safPermittedUriList) {
                for (safPermittedUri in safPermittedUriList) {

                    val safPermittedUri = Uri.parse(safPermittedUri)

                    val resolvedPath = ResolvedPath.DEFAULT.resolve(context, safPermittedUri)

                    val rootPath = resolvedPath?.resolvePath()

                    // The first permitted root that is the path or one of its parent folders decides
                    // the result; later entries are not tried even when its lookup returns null.
                    if (rootPath != null && (path == rootPath || path.startsWith("$rootPath/"))) {
                        val completeFileName = path.substring(rootPath.length)

                        val rootFile =
                            DocumentFileLookup.getDocument(
                                context,
                                safPermittedUri,
                                true
                            )
                                ?: return null

                        // An empty remainder means the path is the permitted root itself.
                        if (completeFileName.isEmpty()) {
                            return rootFile;
                        }

                        return DocumentFileLookup
                            .getChild(context, rootFile, completeFileName.substring(1))
                    }
                }
            }

            return null
        }

        /**
         * Clear and refill happen under the same lock as lookups, so findPermittedFile never sees
         * a half-replaced list.
         */
        fun setPermittedUris(list: List<String>) {
            synchronized(safPermittedUriList) {
                safPermittedUriList.clear()
                safPermittedUriList.addAll(list)
            }
        }
    }


}
