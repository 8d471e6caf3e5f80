package dev.fenvabex.scanner.export

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports documents to destinations chosen by the user. */
class DocumentExporter(private val context: Context) {
    /** Copies a document into the destination chosen through SAF. */
    suspend fun export(source: File, destination: Uri): Long = withContext(Dispatchers.IO) {
        // A null stream from the resolver is raised as an IllegalStateException carrying the
        // French message.
        val rawOutput = context.contentResolver.openOutputStream(destination, "w")
            ?: error("La destination sélectionnée ne peut pas être ouverte.")
        // Both streams are closed by use, and the byte count from copyTo becomes the result.
        rawOutput.buffered().use { output ->
            source.inputStream().buffered().use { input -> input.copyTo(output) }
        }
    }
}
