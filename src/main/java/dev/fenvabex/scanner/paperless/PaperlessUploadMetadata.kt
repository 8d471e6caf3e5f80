/*
 * Optional correspondent, document type and tag ids to attach to an upload.
 */
package dev.fenvabex.scanner.paperless

data class PaperlessUploadMetadata(
    val correspondentId: Int? = null,
    val documentTypeId: Int? = null,
    val tagIds: List<Int> = emptyList(),
)
