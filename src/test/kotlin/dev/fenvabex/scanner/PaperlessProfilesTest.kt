package dev.fenvabex.scanner

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.fenvabex.scanner.paperless.PaperlessProfileStore
import dev.fenvabex.scanner.security.AndroidKeystoreSecretStore
import dev.fenvabex.scanner.standin.PaperlessServerStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PaperlessProfilesTest {
    @get:Rule(order = 0) val clean = CleanStores()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val server = PaperlessServerStandIn(TOKEN)

    @After fun stop() = server.close()

    private fun fill(name: String, url: String, token: String) {
        compose.type("Nom du profil", name)
        compose.type("Adresse du serveur", url)
        compose.type("Jeton d’API", token)
    }

    @Test
    fun profileIsSavedTestedEditedAndDeleted() {
        compose.click("Configurer Paperless")
        fill("Maison", server.url + "/", TOKEN)
        compose.click("Enregistrer")
        compose.waitForText("Profil « Maison » enregistré.")
        val profile = runBlocking { PaperlessProfileStore(compose.activity).profiles.first().single() }
        assertEquals(server.url, profile.baseUrl)
        compose.activity.dataDir.walk().filter { it.isFile }.forEach { file ->
            assertFalse(file.path, String(file.readBytes(), Charsets.ISO_8859_1).contains(TOKEN))
        }

        compose.click("Tester la connexion")
        compose.waitForText("Connexion réussie.")

        fill("", "", "")
        compose.click("Modifier")
        compose.onNode(hasSetTextAction() and hasText("Jeton d’API")).assert(hasText(TOKEN))

        compose.click("Supprimer")
        compose.waitForText("Profil supprimé.")
        compose.click("Retour")
        compose.waitForText("Aucun profil Paperless")
        assertNull(AndroidKeystoreSecretStore(compose.activity).get(profile.tokenReference))
    }

    @Test
    fun profileErrorsAreShownAsStatus() {
        compose.click("Configurer Paperless")
        fill("Maison", server.url, "mauvais-jeton")
        compose.click("Tester la connexion")
        compose.waitForText("Jeton refusé par Paperless.")

        fill(" ", server.url, TOKEN)
        compose.click("Enregistrer")
        compose.waitForText("Le nom du profil est requis.")

        fill("Maison", "ftp://x", TOKEN)
        compose.click("Enregistrer")
        compose.waitForText("L’adresse Paperless doit commencer par http:// ou https://.")
        assertEquals(0, runBlocking { PaperlessProfileStore(compose.activity).profiles.first().size })
    }

    private companion object {
        const val TOKEN = "0123456789abcdef-jeton"
    }
}
