package dev.fenvabex.scanner.scan

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

/** Google Play Services' ML Kit document scanner, asked for JPEG pages and a PDF. */
class MlKitDocumentScanner : DocumentScanner {
    private val client = GmsDocumentScanning.getClient(
        GmsDocumentScannerOptions.Builder()
            .setResultFormats(
                GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
                GmsDocumentScannerOptions.RESULT_FORMAT_PDF,
            )
            .build(),
    )

    override fun prepare(activity: Activity, onReady: (IntentSender) -> Unit, onUnavailable: () -> Unit) {
        client.getStartScanIntent(activity)
            .addOnSuccessListener { onReady(it) }
            .addOnFailureListener { onUnavailable() }
    }

    override fun readResult(data: Intent?): ScannedDocument? {
        val result = GmsDocumentScanningResult.fromActivityResultIntent(data) ?: return null
        return ScannedDocument(
            pageUris = result.pages.orEmpty().map { it.imageUri },
            pdfUri = result.pdf?.uri,
        )
    }
}
