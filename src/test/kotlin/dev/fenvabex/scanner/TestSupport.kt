package dev.fenvabex.scanner

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import dev.fenvabex.scanner.export.exportPreferencesDataStore
import dev.fenvabex.scanner.paperless.paperlessDataStore
import dev.fenvabex.scanner.standin.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** DataStores live once per process: every test starts from empty ones, with the keystore in place. */
class CleanStores : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            context.paperlessDataStore.edit { it.clear() }
            context.exportPreferencesDataStore.edit { it.clear() }
        }
    }
}

fun ComposeTestRule.count(text: String, substring: Boolean = false): Int =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) { count(text, substring) > 0 }

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

fun ComposeTestRule.type(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

/** Makes the ML Kit scanner module present, as Google Play Services provides it on a device. */
fun installScanner(activity: Activity) {
    val component = ComponentName("com.google.android.gms", "DocumentScannerActivity")
    shadowOf(activity.packageManager).apply {
        addActivityIfNotPresent(component)
        addIntentFilterForActivity(component, IntentFilter(GmsDocumentScanner.ACTION_SCAN).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
}

/** Writes what the scanner produced and the result Intent that carries it. */
fun scannerResult(context: Context, pages: List<ByteArray>, pdf: ByteArray?): Intent {
    val folder = File(context.cacheDir, "mlkit").apply { mkdirs() }
    val pageUris = pages.mapIndexed { index, bytes -> Uri.fromFile(File(folder, "scan-$index.jpg").apply { writeBytes(bytes) }) }
    return Intent()
        .putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGE_URIS, ArrayList(pageUris))
        .putExtra(GmsDocumentScanningResult.EXTRA_PDF_URI, pdf?.let { Uri.fromFile(File(folder, "scan.pdf").apply { writeBytes(it) }) })
}

/** Taps scan and answers the scanner's IntentSender as the camera UI would. */
fun AppRule.scan(resultCode: Int, data: Intent?) {
    click("Scanner un document")
    waitForIdle()
    val request = checkNotNull(shadowOf(activity).lastIntentSenderRequest)
    runOnIdle { activity.activityResultRegistry.dispatchResult(request.requestCode, resultCode, data) }
}

/** Answers the activity that the app last started for a result (folder picker, speech recognizer). */
fun AppRule.answerStarted(resultCode: Int, data: Intent?): Intent {
    waitForIdle()
    val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
    runOnIdle { activity.activityResultRegistry.dispatchResult(started.requestCode, resultCode, data) }
    return started.intent
}

fun recognized(text: String) = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))

val PAGES = listOf("page one".toByteArray(), "page two".toByteArray())
val PDF = "%PDF-1.4 facture".toByteArray()

/** Scan two pages and a PDF, then open the metadata editor. */
fun AppRule.openEditor() {
    installScanner(activity)
    scan(Activity.RESULT_OK, scannerResult(activity, PAGES, PDF))
    waitForText("Décrire le document")
    click("Décrire le document")
}

/** Scan, describe, and go on to the destination screen. */
fun AppRule.reachDestinations(title: String = "Facture EDF", date: String = "1er mars 2024", edit: AppRule.() -> Unit = {}) {
    openEditor()
    type("Titre", title)
    type("Date", date)
    edit()
    click("Continuer vers la numérisation")
    waitForText("Destinations")
}
