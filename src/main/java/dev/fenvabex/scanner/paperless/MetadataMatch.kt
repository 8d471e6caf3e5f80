/*
 * Result of matching one spoken value: the trimmed input, an optional automatic pick and ranked
 * suggestions.
 */
package dev.fenvabex.scanner.paperless

data class MetadataMatch(
    val spokenValue: String,
    val automatic: PaperlessMetadataValue?,
    val suggestions: List<MetadataSuggestion>,
)
