package dev.fenvabex.scanner

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.fenvabex.scanner.paperless.PaperlessProfile
import dev.fenvabex.scanner.paperless.PaperlessProfileStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0) val clean = CleanStores()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsReadyHomeWithProfileCount() {
        compose.onNodeWithText("Prêt à scanner.").assertExists()
        compose.onNodeWithText("Aucun profil Paperless").assertExists()
        compose.onNodeWithText("Scanner un document").assertIsEnabled()
        compose.onNodeWithText("Configurer Paperless").assertIsEnabled()
        runBlocking {
            PaperlessProfileStore(compose.activity).upsert(PaperlessProfile.create("Maison", "http://127.0.0.1:1"))
            PaperlessProfileStore(compose.activity).upsert(PaperlessProfile.create("Bureau", "http://127.0.0.1:2"))
        }
        compose.waitForText("2 profils Paperless")
    }
}
