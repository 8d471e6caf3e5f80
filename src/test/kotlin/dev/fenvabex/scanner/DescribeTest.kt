package dev.fenvabex.scanner

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DescribeTest {
    @get:Rule(order = 0) val clean = CleanStores()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun typedTitleAndDateLeadToDestinations() {
        compose.openEditor()
        val next = compose.onNodeWithText("Continuer vers la numérisation")
        next.assertIsNotEnabled()
        compose.type("Titre", "Facture EDF")
        compose.type("Date", "31 avril 2024")
        compose.onNodeWithText("Date non reconnue — vérifiez la saisie").assertExists()
        next.assertIsNotEnabled()
        compose.type("Date", "1er mars 2024")
        compose.onNodeWithText("Date comprise : 2024-03-01").assertExists()
        next.assertIsEnabled().performClick()
        compose.waitForText("Destinations")
        compose.click("Retour aux métadonnées")
        compose.click("Revenir au choix du profil")
        compose.waitForText("2 pages")
    }

    @Test
    fun dictationFillsTheChosenField() {
        compose.openEditor()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onAllNodesWithText("Dicter")[2].performClick()
        val intent = compose.answerStarted(Activity.RESULT_OK, recognized("Électricité de France"))
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.action)
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        compose.onNode(hasSetTextAction() and hasText("Correspondant")).assert(hasText("Électricité de France"))
    }

    @Test
    fun dictationErrorsAreShown() {
        compose.openEditor()
        compose.onAllNodesWithText("Dicter")[0].performClick()
        compose.waitForIdle()
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnIdle {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForText("Le microphone est nécessaire uniquement pour la dictée. La saisie manuelle reste disponible.")

        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onAllNodesWithText("Dicter")[0].performClick()
        compose.waitForText("Aucun moteur de reconnaissance vocale n’est disponible.")
    }
}
