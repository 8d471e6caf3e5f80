/*
 * Uploads scanned files to one Paperless profile, then picks the next export step. Each file is
 * sent in turn with the same correspondent, document type and tag metadata. On success, any
 * remaining profiles are handled one at a time, and only after the last profile does the flow open
 * the Nextcloud picker or finish.
 */
package dev.fenvabex.scanner

import dev.fenvabex.scanner.export.DocumentFileName
import dev.fenvabex.scanner.model.ExportFormat
import dev.fenvabex.scanner.paperless.PaperlessUploadMetadata
import dev.fenvabex.scanner.ui.ExportStatus
import java.io.File

internal suspend fun MainActivity.uploadToPaperless(
    paperless: ScanState.ResolvingPaperless,
    documents: List<File>,
    token: String,
    fileName: String,
    created: String?,
) {
    // Selections with a null value are dropped from the tag list, and a missing correspondent or
    // type key gives null.
    val metadata = PaperlessUploadMetadata(
        paperless.selections["correspondent"]?.id,
        paperless.selections["documentType"]?.id,
        // Tag selections are stored under keys prefixed with "tag-"
        paperless.selections.filterKeys { it.startsWith("tag-") }.values.mapNotNull { it?.id },
    )
    // Because of getOrThrow, the first failed upload stops the loop. Later files are not sent, and
    // earlier ones stay uploaded; the message of that failure becomes the error status.
    val taskIds = runCatching {
        documents.mapIndexed { index, file ->
            val isPdf = paperless.format == ExportFormat.PDF
            paperlessClient.upload(
                baseUrl = paperless.profile.baseUrl,
                token = token,
                document = file,
                fileName = if (isPdf) fileName else DocumentFileName.jpeg(
                    title = paperless.metadata.title,
                    date = created.orEmpty(),
                    pageNumber = index + 1,
                    pageCount = documents.size,
                ),
                mimeType = if (isPdf) "application/pdf" else "image/jpeg",
                title = paperless.metadata.title,
                created = created,
                metadata = metadata,
            ).getOrThrow()
        }.joinToString()
    }
    exportStatus = taskIds.fold(
        onSuccess = {
            val next = ScanState.ChoosingDestination(paperless.scan, paperless.metadata)
            val nextProfile = paperless.remainingProfiles.firstOrNull()
            if (nextProfile != null) {
                // Each profile is taken from the head of the list, so every profile is uploaded to
                // once.
                preparePaperlessUpload(
                    state = next,
                    profile = nextProfile,
                    remainingProfiles = paperless.remainingProfiles.drop(1),
                    sendToNextcloud = paperless.includeNextcloud,
                    format = paperless.format,
                )
                ExportStatus.Exporting
            } else if (paperless.includeNextcloud) {
                scanState = next
                exportWithSystemPicker(next, paperless.format)
                ExportStatus.Success(
                    "Document transmis à ${paperless.profile.name}. Choisissez maintenant le dossier Nextcloud.",
                )
            } else {
                scanState = next
                ExportStatus.Success("Document transmis à ${paperless.profile.name} (tâche $it).")
            }
        },
        onFailure = { ExportStatus.Error(it.message ?: "L’envoi vers Paperless a échoué.") },
    )
}
