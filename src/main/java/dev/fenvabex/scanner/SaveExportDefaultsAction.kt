/*
 * Saves the chosen export format, Nextcloud flag and Paperless profiles as export defaults in the
 * activity's preferences store.
 */
package dev.fenvabex.scanner

import dev.fenvabex.scanner.export.ExportDefaults
import dev.fenvabex.scanner.model.ExportFormat
import dev.fenvabex.scanner.paperless.PaperlessProfile

internal class SaveExportDefaultsAction(
    private val activity: MainActivity,
    private val format: ExportFormat,
    private val includeNextcloud: Boolean,
    private val profiles: List<PaperlessProfile>,
) {
    internal suspend fun save() {
        // Only profile ids are stored; toSet drops duplicate ids, and an empty profile list saves
        // an empty set.
        activity.exportPreferencesStore.save(
            ExportDefaults(
                format,
                includeNextcloud,
                profiles.map(PaperlessProfile::id).toSet(),
            ),
        )
    }
}
