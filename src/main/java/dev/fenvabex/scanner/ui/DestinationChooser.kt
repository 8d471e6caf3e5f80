package dev.fenvabex.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvabex.scanner.export.ExportDefaults
import dev.fenvabex.scanner.model.ExportFormat
import dev.fenvabex.scanner.paperless.PaperlessProfile

/**
 * Format, Nextcloud folder and Paperless profiles, preset from the saved defaults (the choices
 * follow the defaults again whenever these change).
 */
@Composable
fun DestinationChooser(
    exportStatus: ExportStatus,
    paperlessProfiles: List<PaperlessProfile>,
    exportDefaults: ExportDefaults,
    onExport: (ExportFormat, Boolean, List<PaperlessProfile>, Boolean) -> Unit,
    onConfigurePaperless: () -> Unit,
    onBack: () -> Unit,
) {
    var format by remember(exportDefaults) { mutableStateOf(exportDefaults.format) }
    var sendToNextcloud by remember(exportDefaults) { mutableStateOf(exportDefaults.includeNextcloud) }
    var profileIds by remember(exportDefaults) { mutableStateOf(exportDefaults.paperlessProfileIds) }
    var saveAsDefaults by remember { mutableStateOf(false) }
    val chosenProfiles = paperlessProfiles.filter { it.id in profileIds }
    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Destinations", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("FORMAT", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ExportFormat.entries.forEach { entry ->
                    FilterChip(selected = format == entry, onClick = { format = entry }, label = { Text(entry.name) })
                }
            }
            CheckRow("Dossier Nextcloud", sendToNextcloud) { sendToNextcloud = it }
            Text("PAPERLESS-NGX", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            if (paperlessProfiles.isEmpty()) Text("Aucun profil Paperless")
            paperlessProfiles.forEach { profile ->
                CheckRow(profile.name, profile.id in profileIds) { checked ->
                    profileIds = if (checked) profileIds + profile.id else profileIds - profile.id
                }
            }
            OutlinedButton(onClick = onConfigurePaperless, modifier = Modifier.fillMaxWidth()) {
                Text("Gérer les profils Paperless")
            }
            CheckRow("Enregistrer comme choix par défaut", saveAsDefaults) { saveAsDefaults = it }
            when (exportStatus) {
                ExportStatus.Idle -> Unit
                ExportStatus.Exporting -> Text("Envoi en cours…")
                is ExportStatus.Success -> Text(exportStatus.message, color = MaterialTheme.colorScheme.primary)
                is ExportStatus.Error -> Text(exportStatus.message, color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = { onExport(format, sendToNextcloud, chosenProfiles, saveAsDefaults) },
                enabled = exportStatus != ExportStatus.Exporting && (sendToNextcloud || chosenProfiles.isNotEmpty()),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Envoyer")
            }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Retour aux métadonnées") }
        }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}
