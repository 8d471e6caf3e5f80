/*
 * Known correspondents, document types and tags that spoken values are matched against.
 */
package dev.fenvabex.scanner.paperless

data class PaperlessMetadataCatalog(
    val correspondents: List<PaperlessMetadataValue>,
    val documentTypes: List<PaperlessMetadataValue>,
    val tags: List<PaperlessMetadataValue>,
)
