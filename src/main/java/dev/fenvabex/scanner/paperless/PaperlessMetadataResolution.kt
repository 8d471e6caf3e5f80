package dev.fenvabex.scanner.paperless

data class PaperlessMetadataResolution(
    val correspondent: MetadataMatch,
    val documentType: MetadataMatch,
    val tags: List<MetadataMatch>,
) {
    val needsConfirmation: Boolean
        get() =
            listOf(correspondent, documentType).any { match ->
                match.spokenValue.isNotBlank() && match.automatic == null
            } || tags.any { it.automatic == null }
}
