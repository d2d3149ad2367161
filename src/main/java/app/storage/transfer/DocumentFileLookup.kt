package app.storage.transfer

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

/**
 * Finds the documents of permitted SAF trees.
 */
object DocumentFileLookup {

    /**
     * The root document of the tree uri, or null when it does not exist or, with
     * checkPermission, when the app holds no persisted permission for its tree. The uri may be the
     * tree uri the picker returned or the tree's document uri (as stored by the explorer).
     */
    fun getDocument(context: Context, uri: Uri, checkPermission: Boolean): DocumentFile? {
        if (checkPermission && context.contentResolver.persistedUriPermissions.none { sameTree(it.uri, uri) }) {
            return null
        }
        val root = runCatching { DocumentFile.fromTreeUri(context, uri) }.getOrNull() ?: return null
        return if (root.exists()) root else null
    }

    private fun sameTree(a: Uri, b: Uri): Boolean {
        return a == b || (a.authority == b.authority && treeId(a) != null && treeId(a) == treeId(b))
    }

    private fun treeId(uri: Uri): String? {
        return runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
    }

    /**
     * Walks the "/" separated names below root, e.g. "a/b" finds child a, then its child b.
     */
    fun getChild(context: Context, root: DocumentFile, relPath: String): DocumentFile? {
        var document = root
        for (name in relPath.split("/")) {
            if (name.isEmpty()) {
                continue
            }
            document = document.findFile(name) ?: return null
        }
        return document
    }
}
