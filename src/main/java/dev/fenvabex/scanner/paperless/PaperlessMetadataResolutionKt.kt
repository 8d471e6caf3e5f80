@file:JvmName("PaperlessMetadataResolutionKt")

package dev.fenvabex.scanner.paperless

import dev.fenvabex.scanner.metadata.DocumentMetadataDraft

fun PaperlessMetadataCatalog.resolve(metadata: DocumentMetadataDraft): PaperlessMetadataResolution =
    PaperlessMetadataResolution(
        correspondent = PaperlessMetadataMatcher.match(metadata.correspondent, correspondents),
        documentType = PaperlessMetadataMatcher.match(metadata.documentType, documentTypes),
        tags = PaperlessMetadataMatcher.splitTags(metadata.tags).map { PaperlessMetadataMatcher.match(it, tags) },
    )
