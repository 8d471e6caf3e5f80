/*
 * Holds editable metadata as raw strings, each defaulting to empty.
 */
package dev.fenvabex.scanner.metadata

data class DocumentMetadataDraft(
    val title: String = "",
    val date: String = "",
    val correspondent: String = "",
    val documentType: String = "",
    val tags: String = "",
)
