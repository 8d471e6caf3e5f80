/*
 * The metadata kinds, each paired with its resource name string.
 */
package dev.fenvabex.scanner.paperless

enum class PaperlessMetadataKind(val resource: String) {
    CORRESPONDENT("correspondents"),
    DOCUMENT_TYPE("document_types"),
    TAG("tags"),
}
