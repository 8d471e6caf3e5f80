package dev.fenvabex.scanner

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import dev.fenvabex.scanner.export.exportPreferencesDataStore
import dev.fenvabex.scanner.paperless.paperlessDataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** DataStores live once per process: every test starts from empty ones. */
class CleanStores : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            context.paperlessDataStore.edit { it.clear() }
            context.exportPreferencesDataStore.edit { it.clear() }
        }
    }
}

fun ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false): Int =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size
