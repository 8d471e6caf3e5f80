package dev.fenvabex.scanner

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.fenvabex.scanner.paperless.PaperlessProfileManager
import dev.fenvabex.scanner.paperless.PaperlessProfileStore
import dev.fenvabex.scanner.security.AndroidKeystoreSecretStore
import dev.fenvabex.scanner.standin.NextcloudFolderProvider
import dev.fenvabex.scanner.standin.PaperlessServerStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PaperlessUploadTest {
    @get:Rule(order = 0) val clean = CleanStores()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val server = PaperlessServerStandIn("jeton-maison").apply {
        add("correspondents", "Électricité de France")
        add("correspondents", "Orange")
        add("document_types", "Facture")
        add("tags", "Énergie 2023")
        add("tags", "Énergie 2024")
        (1..110).forEach { add("tags", "Dossier %03d".format(it)) }
    }

    @After fun stop() = server.close()

    private fun profile(name: String, url: String, token: String) = runBlocking {
        PaperlessProfileManager(PaperlessProfileStore(compose.activity), AndroidKeystoreSecretStore(compose.activity))
            .save(null, name, url, token)
    }

    private fun describe(correspondent: String = "", documentType: String = "", tags: String = "") =
        compose.reachDestinations {
            type("Correspondant", correspondent)
            type("Type de document", documentType)
            type("Étiquettes", tags)
        }

    @Test
    fun resolvedMetadataIsUploadedWithThePdf() {
        profile("Maison", server.url, "jeton-maison")
        describe("electricite de france", "relevé", "énergie et urgent")
        compose.click("Maison")
        compose.click("Envoyer")
        compose.waitForText("Vérifier le classement")

        compose.onNodeWithText("Électricité de France").assertIsSelected()
        compose.onAllNodesWithText("Aucun")[1].performClick()
        compose.click("Énergie 2024")
        compose.click("Créer « urgent »")
        compose.click("Créer")
        compose.waitForText("« urgent » a été créé et sélectionné.")
        compose.click("Envoyer à Paperless")
        compose.waitForText("Document transmis à Maison (tâche ", substring = true)

        val document = server.documents.single()
        assertEquals("2024-03-01 - Facture EDF.pdf", document.fileName)
        assertArrayEquals(PDF, document.bytes)
        val ids = { resource: String, names: List<String> -> names.map { server.idOf(resource, it).toString() } }
        assertEquals(
            mapOf(
                "title" to listOf("Facture EDF"),
                "created" to listOf("2024-03-01"),
                "correspondent" to ids("correspondents", listOf("Électricité de France")),
                "tags" to ids("tags", listOf("Énergie 2024", "urgent")),
            ),
            document.fields,
        )
    }

    @Test
    fun createdValueIsSelectedAndARefusalIsShown() {
        profile("Maison", server.url, "jeton-maison")
        describe(correspondent = "Mairie", tags = "orange")
        compose.click("Maison")
        compose.click("Envoyer")
        compose.waitForText("Vérifier le classement")

        compose.click("Créer « Mairie »")
        compose.click("Créer")
        compose.waitForText("« Mairie » a été créé et sélectionné.")
        val mairie = checkNotNull(server.idOf("correspondents", "Mairie"))
        assertEquals(mairie, (compose.activity.scanState as ScanState.ResolvingPaperless).selections["correspondent"]?.id)

        server.add("tags", "Orange")
        compose.click("Créer « orange »")
        compose.click("Créer")
        compose.waitForText("Paperless a refusé la création (code 400).")
    }

    @Test
    fun jpegGoesToEveryProfileThenTheFolderAndAWrongTokenStops() {
        PaperlessServerStandIn("jeton-bureau").use { office ->
            val folder = Files.createTempDirectory("nextcloud").toFile()
            val tree = NextcloudFolderProvider.register(folder)
            profile("Maison", server.url, "jeton-maison")
            profile("Bureau", office.url, "jeton-bureau")
            describe()
            listOf("JPEG", "Dossier Nextcloud", "Maison", "Bureau").forEach(compose::click)
            compose.click("Envoyer")
            compose.waitForText("Vérifier le classement")
            compose.click("Envoyer à Paperless")
            compose.waitUntil(10_000) { (compose.activity.scanState as? ScanState.ResolvingPaperless)?.profile?.name == "Bureau" }
            compose.click("Envoyer à Paperless")
            compose.waitForText("Document transmis à Bureau. Choisissez maintenant le dossier Nextcloud.")
            compose.answerStarted(Activity.RESULT_OK, Intent().setData(tree))
            compose.waitForText("Dossier Nextcloud exporté.")

            val names = listOf("2024-03-01 - Facture EDF - page-01.jpg", "2024-03-01 - Facture EDF - page-02.jpg")
            listOf(server, office).forEach { paperless ->
                assertEquals(names, paperless.documents.map { it.fileName })
                assertEquals(PAGES.map { it.toList() }, paperless.documents.map { it.bytes.toList() })
            }
            assertEquals(PAGES.map { it.toList() }, names.map { File(folder, it).readBytes().toList() })

            profile("Ancien", server.url, "jeton-périmé")
            compose.click("Ancien")
            compose.click("Envoyer")
            compose.waitForText("Jeton refusé par Paperless.")
        }
    }
}
