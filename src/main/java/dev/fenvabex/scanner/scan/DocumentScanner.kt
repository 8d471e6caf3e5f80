package dev.fenvabex.scanner.scan

import android.app.Activity
import android.content.Intent
import android.content.IntentSender

interface DocumentScanner {
    /** Hands the scanner's IntentSender to onReady, or calls onUnavailable when it can't be had. */
    fun prepare(activity: Activity, onReady: (IntentSender) -> Unit, onUnavailable: () -> Unit)

    /** Null when the Intent carries no scanning result. */
    fun readResult(data: Intent?): ScannedDocument?
}
