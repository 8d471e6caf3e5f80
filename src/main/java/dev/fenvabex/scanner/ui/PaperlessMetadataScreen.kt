/*
 * Shows a review screen where the user confirms how spoken metadata maps onto existing values
 * before an upload. The top-level composable draws one MatchRow for the correspondent, one for the
 * document type and one for each tag. Each row reports choices back through onSelect under a
 * string key. The caller owns the selections map and feeds it back in, so the screen only reads
 * it. A row's create button stores a pending request in local state, and a confirmation dialog
 * then forwards it to onCreate or discards it.
 */
package dev.fenvabex.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvabex.scanner.paperless.MetadataMatch
import dev.fenvabex.scanner.paperless.PaperlessMetadataKind
import dev.fenvabex.scanner.paperless.PaperlessMetadataResolution
import dev.fenvabex.scanner.paperless.PaperlessMetadataValue

/**
 * Selections are keyed "correspondent", "documentType" and "tag-<index>". A missing key means
 * nothing is chosen yet, while a key mapped to null means the user explicitly picked "Aucun".
 */
@Composable
fun PaperlessMetadataScreen(
    resolution: PaperlessMetadataResolution,
    selections: Map<String, PaperlessMetadataValue?>,
    status: String?,
    onSelect: (String, PaperlessMetadataValue?) -> Unit,
    onCreate: (String, String, PaperlessMetadataKind) -> Unit,
    onUpload: () -> Unit,
    onBack: () -> Unit
) {
    // While this is non-null the confirmation dialog below is shown. Every row writes to this same
    // slot, so only one creation request can be pending at a time.
    var pendingCreation by remember { mutableStateOf<PendingCreation?>(null) }
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                "PAPERLESS-NGX",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Vérifier le classement",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Les correspondances très fiables sont présélectionnées. Vérifiez les propositions ambiguës avant l’envoi."
            )
            // The key string passed here must match the one the caller uses when it reads
            // selections for upload.
            MatchRow(
                "Correspondant",
                "correspondent",
                PaperlessMetadataKind.CORRESPONDENT,
                resolution.correspondent,
                selections,
                onSelect
            ) { pendingCreation = it }
            MatchRow(
                "Type de document",
                "documentType",
                PaperlessMetadataKind.DOCUMENT_TYPE,
                resolution.documentType,
                selections,
                onSelect
            ) { pendingCreation = it }
            // Tags are keyed by position: the third tag uses "tag-2". If resolution.tags changed
            // order between recompositions, existing selections would attach to different tags.
            resolution.tags.forEachIndexed { index, tag ->
                MatchRow(
                    "Étiquette",
                    "tag-$index",
                    PaperlessMetadataKind.TAG,
                    tag,
                    selections,
                    onSelect
                ) { pendingCreation = it }
            }
            // The status line appears only when the caller supplies a non-null message.
            status?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // The button is enabled whatever the selections hold, so any check before sending is
            // up to onUpload.
            Button(onClick = onUpload, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.CloudUpload, null)
                Spacer(Modifier.width(10.dp))
                Text("Envoyer à Paperless")
            }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Continuer le scan")
            }
        }
    }
    // Confirming clears pendingCreation before calling onCreate, so the dialog closes even though
    // onCreate gets the captured key, name and kind. Dismissing or cancelling only clears the
    // state.
    pendingCreation?.let { creation ->
        AlertDialog(
            onDismissRequest = { pendingCreation = null },
            confirmButton = { Button({ pendingCreation = null; onCreate(creation.key, creation.name, creation.kind) }) { Text("Créer") } },
            dismissButton = { OutlinedButton({ pendingCreation = null }) { Text("Annuler") } },
            title = { Text("Créer cette valeur ?") },
            text = { Text("« ${creation.name} » sera ajoutée à Paperless. Vérifiez l’orthographe avant de continuer.") }
        )
    }
}

/**
 * Draws one spoken value with its suggested chips, an explicit "none" chip and a create button.
 * Every choice is reported through onSelect or onRequestCreation rather than kept locally.
 */
@Composable
private fun MatchRow(
    label: String,
    key: String,
    kind: PaperlessMetadataKind,
    match: MetadataMatch,
    selections: Map<String, PaperlessMetadataValue?>,
    onSelect: (String, PaperlessMetadataValue?) -> Unit,
    onRequestCreation: (PendingCreation) -> Unit
) {
    // A blank spoken value hides the whole row, so there is no way to select, clear or create
    // anything for that key.
    if (match.spokenValue.isBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$label : « ${match.spokenValue} »", fontWeight = FontWeight.SemiBold)
        // With no suggestions the row still offers "Aucun" and the create button below.
        if (match.suggestions.isEmpty()) {
            Text("Aucune valeur existante suffisamment proche.", color = MaterialTheme.colorScheme.error)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A chip is highlighted when its id equals the selected value's id, so it matches
                // by id even if the stored object differs. A missing key gives a null id.
                match.suggestions.forEach { suggestion ->
                    FilterChip(
                        selected = selections[key]?.id == suggestion.value.id,
                        onClick = { onSelect(key, suggestion.value) },
                        label = { Text(suggestion.value.name) }
                    )
                }
            }
        }
        // An explicit null entry means the user chose no value for this key.
        FilterChip(
            selected = selections.containsKey(key) && selections[key] == null,
            onClick = { onSelect(key, null) },
            label = { Text("Aucun") }
        )
        // The new value's name is the spoken text exactly as heard, with no trimming or
        // correction, which is why the dialog asks the user to check the spelling.
        OutlinedButton(onClick = { onRequestCreation(PendingCreation(key, match.spokenValue, kind)) }) {
            Text("Créer « ${match.spokenValue} »")
        }
    }
}
