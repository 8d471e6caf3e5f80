/*
 * Pairs a numeric id with a display name as one immutable value.
 */
package dev.fenvabex.scanner.paperless

data class PaperlessMetadataValue(
    val id: Int,
    val name: String,
)
