/*
 * Copies a scan's page images and optional PDF from content URIs into a new UUID-named folder
 * under filesDir on the IO dispatcher, and returns their locations as a StoredScan. If any step
 * fails, that folder is deleted.
 */
package dev.fenvabex.scanner.storage

import android.content.Context
import android.net.Uri
import dev.fenvabex.scanner.scan.ScannedDocument
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScanFileStore(private val context: Context) {
    suspend fun import(document: ScannedDocument): StoredScan = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID()
        val directory = File(context.filesDir, "scans/$id")
        // mkdirs returns false if the folder already exists or cannot be made, so the import stops
        // before any copy.
        check(directory.mkdirs()) { "Impossible de créer le dossier du scan." }
        try {
            // Page numbering starts at 1, so the third URI is written to page-3.jpg.
            val pageFiles = document.pageUris.mapIndexed { index, uri ->
                copy(uri, File(directory, "page-${index + 1}.jpg"))
            }
            val pdfFile = document.pdfUri?.let { uri ->
                copy(uri, File(directory, "document.pdf"))
            }
            StoredScan(id, directory, pageFiles, pdfFile)
        } catch (error: Throwable) {
            // Drop the partially filled scan directory before propagating the failure.
            directory.deleteRecursively()
            throw error
        }
    }

    private fun copy(source: Uri, destination: File): File {
        // A null stream throws IllegalStateException, and import's catch answers it by deleting
        // the scan folder.
        val stream = checkNotNull(context.contentResolver.openInputStream(source)) {
            "Le fichier produit par le scanner est inaccessible."
        }
        stream.use { input -> destination.outputStream().buffered().use { output -> input.copyTo(output) } }
        return destination
    }
}
