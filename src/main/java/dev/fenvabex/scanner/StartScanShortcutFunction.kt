/*
 * A no-argument function value that calls the activity's startScan, like StartScanFunction.
 */
package dev.fenvabex.scanner

private class StartScanShortcutFunction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.startScan()
}
