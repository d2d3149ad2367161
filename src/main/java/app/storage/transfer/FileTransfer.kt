/*
 * Copies or moves a StorageFile into a target folder. It first settles a name clash according to
 * ConflictAction, then tries three strategies in turn: DocumentsContract on API 24+, java.io
 * rename for moves, and a stream copy checked by length. The name chosen in the conflict step is
 * used by all three. The DocumentsContract step may rename the source first so the result carries
 * that name, and renames it back if the move or copy fails. The result is true once a strategy
 * succeeds and false when the stream stage fails.
 */
package app.storage.transfer

import android.content.Context
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import app.storage.ConflictAction
import app.storage.StorageFile
import logging.Logger
import exceptions.StorageException
import java.io.File
import java.io.InputStream
import java.io.OutputStream

object FileTransfer {

    fun transfer(
        context: Context,
        soruceFile: StorageFile,
        targetFolder: StorageFile,
        action: ConflictAction,
        move: Boolean
    ): Boolean {

        // Starts as the source name and changes only in the RENAME branch.
        var name = soruceFile.getName()

        // Every exception here, including "no permission", is swallowed, so the transfer continues
        // with whatever name was reached.
        try {
            when (action) {
                ConflictAction.RENAME -> {

                    // Splits at the first dot. "a.tar.gz" gives "a (1).tar.gz", then "a
                    // (2).tar.gz", and ".bashrc" gives " (1).bashrc".
                    val dot = name.indexOf(".")
                    val (nameWithoutExt, ext) =
                        if (dot < 0) name to ""
                        else name.substring(0, dot) to name.substring(dot)

                    var i = 1;
                    while (targetFolder.hasChild(name) ?: throw StorageException("no permission")) {
                        name = "$nameWithoutExt (${i++})$ext"
                    }
                }

                ConflictAction.OVERRIDE -> {
                    // Deletes an existing target of the same name with the default recursive and
                    // scanMedia flags. If there is none, nothing happens.
                    targetFolder.findChild(soruceFile.getName())?.delete()
                }
                else -> {}
            }
        } catch (ignored: Throwable) {
        }


        // method 1: document contract
        Logger.log("CustomFileContract", "Methoed 1 - DocumentsContract")
        // Any exception in this method is swallowed and control falls through to method 2.
        runCatching {

            // documentscontract is only supported in api24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                val sourceFile = DocumentFile.fromSingleUri(context, soruceFile.getUri())
                if (sourceFile?.exists() == true) {

                    // Proceeds only if the target tree URI yields a writable DocumentFile.
                    if (
                        DocumentFile.fromTreeUri(context, targetFolder.getUri())
                            ?.takeIf { it.canWrite() } != null
                    ) {

                        fun sourcePermission (name: String): Boolean {
                            return soruceFile.getParent()?.hasChild(name)
                                ?: throw StorageException("no permission")
                        }

                        fun targetPermission (name: String): Boolean {
                            return targetFolder.hasChild(name) ?:
                                throw StorageException("no permission")
                        }

                        // Null when the name was not changed. Otherwise the search starts at the
                        // final name and must be free in both the source's folder and the target.
                        // Example: for "a (1).txt", if free it becomes tempName directly, and if
                        // taken it becomes "a (1).txt.temp1", "a (1).txt.temp2", and so on.
                        val tempName: String? =
                            if (name == soruceFile.getName()) null
                            else {
                                var targetName: String = name
                                var i = 1;
                                while (sourcePermission(targetName) || targetPermission(targetName)) {
                                    targetName = name + ".temp" + (i++)
                                }

                                targetName
                            }

                        // The source is renamed in place. If renameDocument returns null, the move
                        // or copy below uses the original URI.
                        val maybeTempUri =
                            tempName?.let {
                                DocumentsContract.renameDocument(
                                    context.contentResolver,
                                    soruceFile.getUri(),
                                    it
                                )
                            }

                        // A thrown error, including a missing parent failing the !!, becomes a
                        // null resultUri instead of leaving method 1.
                        val resultUri =
                            runCatching {
                                if (move) {
                                    DocumentsContract.moveDocument(
                                        context.contentResolver,
                                        maybeTempUri ?: soruceFile.getUri(),
                                        soruceFile.getParent()!!.getUri(),
                                        targetFolder.getUri()
                                    )
                                } else {
                                    DocumentsContract.copyDocument(
                                        context.contentResolver,
                                        maybeTempUri ?: soruceFile.getUri(),
                                        targetFolder.getUri()
                                    )
                                }
                            }.getOrNull()
                        // A non-null URI means the operation succeeded. When a temp name other than
                        // the final name was used, it still has to be renamed to the final name.
                        if (resultUri != null) {
                            // tempName equal to name means the source already carried the final
                            // name before the move or copy.
                            if (tempName == null || tempName == name) {
                                // we moved the file directly from source to target
                                return true
                            }
                            // get rid of the temp file name
                            if (DocumentsContract.renameDocument(
                                    context.contentResolver,
                                    resultUri,
                                    name
                                ) != null
                            ) {
                                return true
                            }
                        } else if (maybeTempUri != null) {
                            // we need to give the file back it's original name..
                            DocumentsContract.renameDocument(
                                context.contentResolver,
                                maybeTempUri,
                                soruceFile.getName()
                            )
                        }

                    }
                }
            }
        }

        // method 2: move file
        Logger.log("CustomFileContract", "Methoed 2 - File (move: $move)")

        // Applies only to moves. The destination is built from the target folder's path and the
        // chosen name, and a false result falls through to streaming.
        if (move && File(soruceFile.getPath()).renameTo(File(targetFolder.getPath(), name))) {
            return true
        }


        // method 3: stream
        Logger.log("CustomFileContract", "Methoed 3 - Stream")

        // Streams that were opened, so they can be closed on failure; on success they are closed
        // before the checks below
        var openedInputStream: InputStream? = null
        var openedOutputStream: OutputStream? = null

        runCatching {

            val inputStream = soruceFile.openInputStream()
                ?: throw StorageException("inputStream == null")
            openedInputStream = inputStream

            val targetFile = targetFolder.createFile(name)

            val outputStream = targetFile?.openOutputStream()
            openedOutputStream = outputStream

            // With SKIP this stage returns true right after creating the target and opening its
            // stream, without copying any bytes.
            if (action == ConflictAction.SKIP) {
                outputStream?.close()
                inputStream.close()
                return true
            }

            if (outputStream == null) {
                throw StorageException("outputStream == null")
            }

            if (targetFile == null) {
                throw StorageException("targetFile == null")
            }

            // The streams are closed explicitly before the length check so the written size is
            // final.
            inputStream.copyTo(outputStream, DEFAULT_BUFFER_SIZE)
            outputStream.close()
            inputStream.close()

            Logger.log("delete1: ${soruceFile.getName()}, ${targetFile.length()}, ${soruceFile.length()}")
            // A size mismatch deletes the partial target and throws StorageException, which
            // onFailure turns into false.
            if (targetFile.length() != soruceFile.length()) {
                targetFile.delete()
                throw StorageException("targetFile == null")
            }

            val originalLastModifiedMillis = soruceFile.lastModified()
            // The timestamp goes through a java.io File built from the target path, and its result
            // is ignored.
            File(targetFolder.getPath(), name).setLastModified(originalLastModifiedMillis)

            // The source is deleted only after the length check passed.
            if (move) {
                soruceFile.delete()
            }

            // runCatching is inline, so this return leaves transfer itself.
            return true
        }.onFailure { e ->
            if (e !is StorageException) {
                e.printStackTrace()
            }

            // Closes whichever streams were opened, ignoring close errors.
            runCatching {
                openedOutputStream?.close()
                openedInputStream?.close()
            }
            return false
        }

        return false
    }
}
