/*
 * Resolves a spoken metadata draft against the catalog and reports whether any field still needs a
 * user's confirmation.
 */
package dev.fenvabex.scanner.paperless

import dev.fenvabex.scanner.metadata.DocumentMetadataDraft

data class PaperlessMetadataResolution(
    val correspondent: MetadataMatch,
    val documentType: MetadataMatch,
    val tags: List<MetadataMatch>,
) {
    /**
     * True when a correspondent or document type was spoken but not picked automatically, or when
     * any tag lacks an automatic pick.
     */
    val needsConfirmation: Boolean
        get() =
            listOf(correspondent, documentType).any { match ->
                match.spokenValue.isNotBlank() && match.automatic == null
            } || tags.any { it.automatic == null }
}

/**
 * Each field is matched against its own catalog list. The tags phrase is split first, and each
 * part is matched separately.
 */
fun PaperlessMetadataCatalog.resolve(metadata: DocumentMetadataDraft): PaperlessMetadataResolution =
    PaperlessMetadataResolution(
        correspondent = PaperlessMetadataMatcher.match(metadata.correspondent, correspondents),
        documentType = PaperlessMetadataMatcher.match(metadata.documentType, documentTypes),
        tags = PaperlessMetadataMatcher.splitTags(metadata.tags).map { PaperlessMetadataMatcher.match(it, tags) },
    )
