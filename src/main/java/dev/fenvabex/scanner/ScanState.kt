/*
 * Models a scan's lifecycle as a closed set of states, so an exhaustive when over ScanState covers
 * every case. The data-free objects mark phases, while later states carry the stored scan and its
 * metadata draft along.
 */
package dev.fenvabex.scanner

import dev.fenvabex.scanner.metadata.DocumentMetadataDraft
import dev.fenvabex.scanner.model.ExportFormat
import dev.fenvabex.scanner.paperless.PaperlessMetadataResolution
import dev.fenvabex.scanner.paperless.PaperlessMetadataValue
import dev.fenvabex.scanner.paperless.PaperlessProfile
import dev.fenvabex.scanner.storage.StoredScan

sealed interface ScanState {
    data object Preparing : ScanState
    data object Ready : ScanState
    data object Saving : ScanState
    data class Editing(val scan: StoredScan, val metadata: DocumentMetadataDraft) : ScanState
    data class ChoosingDestination(val scan: StoredScan, val metadata: DocumentMetadataDraft) : ScanState
    /**
     * returnTo can be any ScanState, even another ConfiguringPaperless, so these states may nest.
     */
    data class ConfiguringPaperless(val returnTo: ScanState) : ScanState
    /**
     * With the defaults, no further profiles remain, Nextcloud is excluded and the format is PDF.
     * A selections entry may map a key to null.
     */
    data class ResolvingPaperless(
        val scan: StoredScan,
        val metadata: DocumentMetadataDraft,
        val profile: PaperlessProfile,
        val resolution: PaperlessMetadataResolution,
        val selections: Map<String, PaperlessMetadataValue?>,
        val remainingProfiles: List<PaperlessProfile> = emptyList(),
        val includeNextcloud: Boolean = false,
        val format: ExportFormat = ExportFormat.PDF
    ) : ScanState

    data class Complete(val scan: StoredScan) : ScanState
    data class Error(val message: String) : ScanState
}
