/*
 * A stateless Compose screen for editing a document metadata draft before scanning. The caller
 * owns the draft: each keystroke builds a copy with one field changed and passes it to onChange,
 * and the screen only shows what comes back in metadata. Each dictate button reports its
 * MetadataField through onDictate, and any failure text arrives as voiceError. The date text is
 * parsed again on every recomposition, and that result drives the date hint, its error state and
 * whether Continue is enabled.
 */
package dev.fenvabex.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvabex.scanner.metadata.DocumentMetadataDraft
import dev.fenvabex.scanner.metadata.FrenchDateParser
import dev.fenvabex.scanner.metadata.MetadataField

/**
 * Both buttons only call back. Navigation and all state changes are left to the caller, so it must
 * feed each new draft back in or typing will not show.
 */
@Composable
fun MetadataEditor(
    metadata: DocumentMetadataDraft,
    voiceError: String?,
    onChange: (DocumentMetadataDraft) -> Unit,
    onDictate: (MetadataField) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
) {
    // A null result is read as an unrecognized date. It is computed once here and used both for
    // the date hint and for the Continue check below.
    val date = FrenchDateParser.parse(metadata.date)
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                "MÉTADONNÉES",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
            Text("Décrivez le document", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(
                "Chaque résultat dicté reste modifiable avant l’envoi.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f),
            )

            // Each field's callback copies the current draft and changes one property. If the
            // caller dropped updates, a later edit would rebuild from a stale draft and overwrite
            // earlier changes.
            DictatedField(
                label = "Titre",
                value = metadata.title,
                onValueChange = { onChange(metadata.copy(title = it)) },
                onDictate = { onDictate(MetadataField.TITLE) },
            )
            DictatedField(
                label = "Date",
                value = metadata.date,
                onValueChange = { onChange(metadata.copy(date = it)) },
                supportingText = when {
                    metadata.date.isBlank() -> "Exemple : 15 octobre 2026"
                    date == null -> "Date non reconnue — vérifiez la saisie"
                    else -> "Date comprise : $date"
                },
                isError = metadata.date.isNotBlank() && date == null,
                onDictate = { onDictate(MetadataField.DATE) },
            )

            Text(
                "CLASSEMENT PAPERLESS",
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
            DictatedField(
                label = "Correspondant",
                value = metadata.correspondent,
                onValueChange = { onChange(metadata.copy(correspondent = it)) },
                onDictate = { onDictate(MetadataField.CORRESPONDENT) },
            )
            DictatedField(
                label = "Type de document",
                value = metadata.documentType,
                onValueChange = { onChange(metadata.copy(documentType = it)) },
                onDictate = { onDictate(MetadataField.DOCUMENT_TYPE) },
            )
            DictatedField(
                label = "Étiquettes",
                value = metadata.tags,
                onValueChange = { onChange(metadata.copy(tags = it)) },
                supportingText = "Séparez les étiquettes par une virgule",
                onDictate = { onDictate(MetadataField.TAGS) },
            )

            // Shown only while the caller passes a non-null message.
            if (voiceError != null) {
                Text(voiceError, color = MaterialTheme.colorScheme.error)
            }

            // A title is required; a date is optional but must be parseable when given.
            val canContinue = metadata.title.isNotBlank() && (metadata.date.isBlank() || date != null)
            // With title "Facture" and an empty date, the button is enabled. Typing a date the
            // parser rejects disables it until the date is cleared or corrected.
            Button(
                onClick = onContinue,
                enabled = canContinue,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Text("Continuer vers la numérisation")
            }
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Text("Revenir au choix du profil")
            }
        }
    }
}

/**
 * Lays out one labelled text field next to a button that triggers dictation. Text changes and
 * dictation requests are forwarded unchanged to the caller's lambdas.
 */
@Composable
private fun DictatedField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onDictate: () -> Unit,
    supportingText: String? = null,
    isError: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            supportingText = supportingText?.let { { Text(it) } },
            isError = isError,
            singleLine = label != "Étiquettes",
        )
        OutlinedButton(
            onClick = onDictate,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Text("Dicter")
        }
    }
}
