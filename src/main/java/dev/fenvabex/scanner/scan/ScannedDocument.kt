package dev.fenvabex.scanner.scan

import android.net.Uri

/** What the scanner hands back: the page images and the PDF, when it made one. */
data class ScannedDocument(
    val pageUris: List<Uri>,
    val pdfUri: Uri?,
)
