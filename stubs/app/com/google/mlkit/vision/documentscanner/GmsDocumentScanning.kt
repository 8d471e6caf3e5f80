/*
 * STAND-IN for Google's ML Kit document scanner (play-services-mlkit-document-scanner), which no
 * registry here serves. Only the members that MlKitDocumentScanner calls are here; Task is the real
 * play-services-tasks type. The scanning screen is the device's camera UI and is not rebuilt:
 * getStartScanIntent hands out an IntentSender for ACTION_SCAN, available only where an activity
 * handles that action, and the one who answers it (a run or test under Robolectric) puts the page
 * and PDF URIs into the result Intent under EXTRA_PAGE_URIS and EXTRA_PDF_URI.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(val resultFormats: List<Int>) {
    class Builder {
        private var formats = listOf(RESULT_FORMAT_JPEG)

        fun setResultFormats(format: Int, vararg more: Int) = apply { formats = listOf(format) + more.toList() }

        fun build() = GmsDocumentScannerOptions(formats)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
    }
}

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent(ACTION_SCAN).putExtra(EXTRA_RESULT_FORMATS, options.resultFormats.toIntArray())
        if (intent.resolveActivity(activity.packageManager) == null) {
            return Tasks.forException(IllegalStateException("Document scanner module unavailable"))
        }
        val pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forResult(pending.intentSender)
    }

    companion object {
        const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.ACTION_SCAN"
        const val EXTRA_RESULT_FORMATS = "result_formats"
    }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?, val pdf: Pdf?) {
    class Page(val imageUri: Uri)

    class Pdf(val uri: Uri)

    companion object {
        const val EXTRA_PAGE_URIS = "scanning_result_pages"
        const val EXTRA_PDF_URI = "scanning_result_pdf"

        /** Null when the Intent carries no scanning result. */
        @Suppress("DEPRECATION")
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            val pages = intent?.getParcelableArrayListExtra<Uri>(EXTRA_PAGE_URIS)
            val pdf = intent?.getParcelableExtra<Uri>(EXTRA_PDF_URI)
            if (pages == null && pdf == null) return null
            return GmsDocumentScanningResult(pages?.map(::Page), pdf?.let(::Pdf))
        }
    }
}
