package dev.fenvabex.scanner

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.fenvabex.scanner.paperless.PaperlessProfileManager
import dev.fenvabex.scanner.paperless.PaperlessProfileStore
import dev.fenvabex.scanner.security.AndroidKeystoreSecretStore
import dev.fenvabex.scanner.standin.NextcloudFolderProvider
import dev.fenvabex.scanner.standin.PaperlessServerStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DestinationsTest {
    @get:Rule(order = 0) val clean = CleanStores()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val folder = Files.createTempDirectory("nextcloud").toFile()
    private val tree = NextcloudFolderProvider.register(folder)

    @Test
    fun nextcloudPdfExportWritesIntoThePickedFolder() {
        compose.reachDestinations()
        compose.click("Dossier Nextcloud")
        compose.click("Envoyer")
        val picker = compose.answerStarted(Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        compose.waitForText("Dossier Nextcloud exporté.")
        assertArrayEquals(PDF, File(folder, "2024-03-01 - Facture EDF.pdf").readBytes())
    }

    @Test
    fun jpegPagesDismissedPickerAndSavedDefaults() {
        PaperlessServerStandIn("jeton").use { server ->
            runBlocking {
                PaperlessProfileManager(PaperlessProfileStore(compose.activity), AndroidKeystoreSecretStore(compose.activity))
                    .save(null, "Maison", server.url, "jeton")
            }
            compose.reachDestinations()
            compose.click("Dossier Nextcloud")
            compose.click("Envoyer")
            compose.answerStarted(Activity.RESULT_CANCELED, null)
            compose.onNodeWithText("Envoyer").assertIsEnabled()
            assertEquals(0, folder.list()!!.size)

            compose.click("JPEG")
            compose.click("Envoyer")
            compose.answerStarted(Activity.RESULT_OK, Intent().setData(tree))
            compose.waitForText("Dossier Nextcloud exporté.")
            assertArrayEquals(PAGES[0], File(folder, "2024-03-01 - Facture EDF - page-01.jpg").readBytes())
            assertArrayEquals(PAGES[1], File(folder, "2024-03-01 - Facture EDF - page-02.jpg").readBytes())

            compose.click("Maison")
            compose.click("Enregistrer comme choix par défaut")
            compose.click("Envoyer")
            compose.waitForText("Vérifier le classement")

            compose.activityRule.scenario.recreate()
            compose.reachDestinations()
            compose.onNodeWithText("JPEG").assertIsSelected()
            compose.onNodeWithText("PDF").assertIsNotSelected()
            compose.onNode(hasText("Dossier Nextcloud") and isToggleable()).assertIsOn()
            compose.onNode(hasText("Maison") and isToggleable()).assertIsOn()
        }
    }
}
