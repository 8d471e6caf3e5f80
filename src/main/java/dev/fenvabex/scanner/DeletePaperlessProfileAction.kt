/*
 * Deletes the given Paperless profile through the activity's profile manager, then sets its status
 * message.
 */
package dev.fenvabex.scanner

import dev.fenvabex.scanner.paperless.PaperlessProfile

internal class DeletePaperlessProfileAction(
    private val activity: MainActivity,
    private val profile: PaperlessProfile,
) {
    internal suspend fun delete() {
        activity.paperlessProfileManager.delete(profile)
        // Reached only after delete returns; if delete throws, the status stays unchanged.
        activity.paperlessStatus = "Profil supprimé."
    }
}
