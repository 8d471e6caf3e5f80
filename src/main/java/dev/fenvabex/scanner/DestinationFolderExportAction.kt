/*
 * Exports the chosen destination in the given format to a folder URI through the activity, and
 * records the outcome as the activity's export status.
 */
package dev.fenvabex.scanner

import android.net.Uri
import dev.fenvabex.scanner.model.ExportFormat
import dev.fenvabex.scanner.ui.ExportStatus

internal class DestinationFolderExportAction(
    private val activity: MainActivity,
    private val destination: ScanState.ChoosingDestination,
    private val format: ExportFormat,
    private val uri: Uri,
) {
    internal suspend fun export() {
        // Any exception from exportToFolder, cancellation included, is caught here and becomes the
        // error status instead of propagating.
        runCatching {
            activity.exportToFolder(destination, format, uri)
        }
            .fold(
                onSuccess = {
                    ExportStatus.Success("Document remis à la destination sélectionnée.")
                },
                onFailure = {
                    ExportStatus.Error("L’enregistrement du document a échoué.")
                },
            )
            .also { activity.exportStatus = it }
    }
}
