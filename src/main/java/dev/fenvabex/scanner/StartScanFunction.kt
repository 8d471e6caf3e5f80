/*
 * Exposes the activity's startScan as a no-argument function value.
 */
package dev.fenvabex.scanner

private class StartScanFunction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.startScan()
}
