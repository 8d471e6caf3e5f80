package dev.fenvabex.scanner.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvabex.scanner.storage.StoredScan

/** The stored pages of a scan, with a way to scan again and one to describe the document. */
@Composable
fun ScanReview(scan: StoredScan, onScan: () -> Unit, onCorrect: () -> Unit) {
    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Vérifiez le scan", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(if (scan.pageFiles.size == 1) "1 page" else "${scan.pageFiles.size} pages")
            Text(if (scan.pdfFile != null) "PDF disponible" else "Aucun PDF produit")
            scan.pageFiles.forEachIndexed { index, file ->
                // Thumbnails are decoded at a quarter of their size.
                val thumbnail = remember(file) {
                    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 4 })
                        ?.asImageBitmap()
                }
                thumbnail?.let { Image(it, null, Modifier.fillMaxWidth().heightIn(max = 320.dp)) }
                Text("Page ${index + 1}")
            }
            Button(onClick = onCorrect, modifier = Modifier.fillMaxWidth()) { Text("Décrire le document") }
            OutlinedButton(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text("Scanner à nouveau") }
        }
    }
}
