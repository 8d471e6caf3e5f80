/*
 * Locations of one imported scan's folder, page images and optional PDF.
 */
package dev.fenvabex.scanner.storage

import java.io.File
import java.util.UUID

data class StoredScan(
    val id: UUID,
    val directory: File,
    val pageFiles: List<File>,
    val pdfFile: File?,
)
