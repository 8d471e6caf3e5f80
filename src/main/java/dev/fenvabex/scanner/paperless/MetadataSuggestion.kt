/*
 * A candidate metadata value paired with its similarity score against the spoken input.
 */
package dev.fenvabex.scanner.paperless

data class MetadataSuggestion(val value: PaperlessMetadataValue, val score: Double)
