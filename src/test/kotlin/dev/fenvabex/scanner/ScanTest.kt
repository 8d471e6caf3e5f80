package dev.fenvabex.scanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScanTest {
    @get:Rule(order = 0) val clean = CleanStores()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun scannedPagesAndPdfAreStoredAndReviewed() {
        installScanner(compose.activity)
        compose.scan(Activity.RESULT_OK, scannerResult(compose.activity, PAGES, PDF))

        compose.waitForText("2 pages")
        listOf("PDF disponible", "Page 1", "Page 2").forEach { assertEquals(it, 1, compose.count(it)) }
        val folder = File(compose.activity.filesDir, "scans").listFiles()!!.single()
        assertArrayEquals(PAGES[0], File(folder, "page-1.jpg").readBytes())
        assertArrayEquals(PAGES[1], File(folder, "page-2.jpg").readBytes())
        assertArrayEquals(PDF, File(folder, "document.pdf").readBytes())
    }

    @Test
    fun scanFailuresReturnHomeWithTheirMessage() {
        compose.click("Scanner un document")
        compose.waitForText("Le scanner n’est pas disponible. Vérifiez Google Play Services et votre connexion.")

        installScanner(compose.activity)
        compose.scan(Activity.RESULT_CANCELED, null)
        compose.waitForText("Prêt à scanner.")

        compose.scan(Activity.RESULT_OK, Intent())
        compose.waitForText("Le résultat du scan est illisible.")

        val missing = Uri.fromFile(File(compose.activity.cacheDir, "absent.jpg"))
        compose.scan(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGE_URIS, arrayListOf(missing)))
        compose.waitForText("Le scan n’a pas pu être enregistré sur cet appareil.")
        assertEquals(0, File(compose.activity.filesDir, "scans").listFiles()!!.size)
    }
}
