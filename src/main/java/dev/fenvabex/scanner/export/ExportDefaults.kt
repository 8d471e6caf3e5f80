/*
 * Holds the initial export choices: PDF format, Nextcloud off, and no Paperless profiles selected.
 */
package dev.fenvabex.scanner.export

import dev.fenvabex.scanner.model.ExportFormat
import java.util.UUID

data class ExportDefaults(
    val format: ExportFormat = ExportFormat.PDF,
    val includeNextcloud: Boolean = false,
    val paperlessProfileIds: Set<UUID> = emptySet()
)
