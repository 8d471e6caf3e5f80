package dev.fenvabex.scanner

import androidx.compose.runtime.Composable

// Home screen in the ready state with no scans and no-op actions.
val scannerHomeContent: @Composable () -> Unit = {
    ScannerHome(state = ScanState.Ready, paperlessProfileCount = 0, onConfigurePaperless = {}, onScan = {})
}
