package dev.fenvabex.scanner.ui

/** Progress of a delivery, shown on the destination screen. */
sealed interface ExportStatus {
    data object Idle : ExportStatus
    data object Exporting : ExportStatus
    data class Success(val message: String) : ExportStatus
    data class Error(val message: String) : ExportStatus
}
