package dev.fenvabex.scanner.ui

import dev.fenvabex.scanner.paperless.PaperlessMetadataKind

/**
 * Internal, so PaperlessMetadataScreen can hold a pending creation.
 */
internal data class PendingCreation(
    val key: String,
    val name: String,
    val kind: PaperlessMetadataKind,
)
