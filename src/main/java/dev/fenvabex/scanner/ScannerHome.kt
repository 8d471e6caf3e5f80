package dev.fenvabex.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Home screen: the scanner's state, the number of Paperless profiles, scan and configure. */
@Composable
fun ScannerHome(
    state: ScanState,
    paperlessProfileCount: Int,
    onConfigurePaperless: () -> Unit,
    onScan: () -> Unit,
) {
    val busy = state == ScanState.Preparing || state == ScanState.Saving
    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Scanner de documents", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            when (state) {
                ScanState.Preparing -> Text("Ouverture du scanner…")
                ScanState.Saving -> Text("Enregistrement du scan…")
                is ScanState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                else -> Text("Prêt à scanner.")
            }
            Text(
                when (paperlessProfileCount) {
                    0 -> "Aucun profil Paperless"
                    1 -> "1 profil Paperless"
                    else -> "$paperlessProfileCount profils Paperless"
                },
            )
            Button(onClick = onScan, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Scanner un document")
            }
            OutlinedButton(onClick = onConfigurePaperless, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Configurer Paperless")
            }
        }
    }
}
