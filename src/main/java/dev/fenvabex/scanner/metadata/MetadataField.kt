/*
 * Names the metadata fields, one per DocumentMetadataDraft property.
 */
package dev.fenvabex.scanner.metadata

enum class MetadataField {
    TITLE,
    DATE,
    CORRESPONDENT,
    DOCUMENT_TYPE,
    TAGS,
}
