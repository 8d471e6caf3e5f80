package dev.fenvabex.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvabex.scanner.paperless.PaperlessProfile

/** A profile form (name, URL, token) with save and test, and the saved profiles to edit or delete. */
@Composable
internal fun PaperlessProfilesScreen(
    profiles: List<PaperlessProfile>,
    status: String?,
    onSave: (PaperlessProfileDraft) -> Unit,
    onTest: (PaperlessProfileDraft) -> Unit,
    onDelete: (PaperlessProfile) -> Unit,
    onRevealToken: (PaperlessProfile) -> String,
    onBack: () -> Unit,
) {
    var draft by remember { mutableStateOf(PaperlessProfileDraft()) }
    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Profils Paperless", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            OutlinedTextField(draft.name, { draft = draft.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("Nom du profil") })
            OutlinedTextField(draft.baseUrl, { draft = draft.copy(baseUrl = it) }, Modifier.fillMaxWidth(), label = { Text("Adresse du serveur") })
            OutlinedTextField(draft.token, { draft = draft.copy(token = it) }, Modifier.fillMaxWidth(), label = { Text("Jeton d’API") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onSave(draft) }) { Text("Enregistrer") }
                OutlinedButton(onClick = { onTest(draft) }) { Text("Tester la connexion") }
            }
            status?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            profiles.forEach { profile ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(profile.name, fontWeight = FontWeight.SemiBold)
                        Text(profile.baseUrl, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        draft = PaperlessProfileDraft(profile.id, profile.name, profile.baseUrl, onRevealToken(profile))
                    }) { Text("Modifier") }
                    TextButton(onClick = { onDelete(profile) }) { Text("Supprimer") }
                }
            }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Retour") }
        }
    }
}
