/*
 * Exposes the activity's savePaperlessProfile as a function value that takes a profile draft.
 */
package dev.fenvabex.scanner

import dev.fenvabex.scanner.ui.PaperlessProfileDraft

private class SavePaperlessProfileFunction(
    private val activity: MainActivity,
) : (PaperlessProfileDraft) -> Unit {
    override fun invoke(draft: PaperlessProfileDraft) = activity.savePaperlessProfile(draft)
}
