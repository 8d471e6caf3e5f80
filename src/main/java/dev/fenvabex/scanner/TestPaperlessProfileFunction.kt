/*
 * Exposes the activity's testPaperlessProfile as a function value that takes a profile draft.
 */
package dev.fenvabex.scanner

import dev.fenvabex.scanner.ui.PaperlessProfileDraft

private class TestPaperlessProfileFunction(
    private val activity: MainActivity,
) : (PaperlessProfileDraft) -> Unit {
    override fun invoke(draft: PaperlessProfileDraft) = activity.testPaperlessProfile(draft)
}
