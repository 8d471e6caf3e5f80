package dev.fenvabex.scanner.ui

import dev.fenvabex.scanner.paperless.PaperlessMetadataKind

/**
 * Private to this file, so only code in PendingCreation.kt can use it.
 */
private data class PendingCreation(
    val key: String,
    val name: String,
    val kind: PaperlessMetadataKind,
)
