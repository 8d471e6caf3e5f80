/*
 * Describes one scan: page URIs, export format, metadata and destination ids, with a random id and
 * creation time by default.
 */
package dev.fenvabex.scanner.model

import java.time.Instant
import java.util.UUID

data class ScanDraft(
    val id: UUID = UUID.randomUUID(),
    val createdAt: Instant = Instant.now(),
    val pageUris: List<String> = emptyList(),
    val exportFormat: ExportFormat = ExportFormat.PDF,
    val metadata: ScanMetadata = ScanMetadata(),
    val destinationIds: Set<UUID> = emptySet(),
)
