/*
 * Stores export defaults (format, Nextcloud flag, Paperless profile ids) in a preferences
 * DataStore and exposes them as a Flow of ExportDefaults. save writes the values under the same
 * keys that defaults reads back.
 */
package dev.fenvabex.scanner.export

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dev.fenvabex.scanner.model.ExportFormat
import java.util.UUID
import kotlinx.coroutines.flow.map

class ExportPreferencesStore(private val context: Context) {
    // Unknown formats fall back to PDF; unparseable profile ids are skipped.
    val defaults = context.exportPreferencesDataStore.data.map { preferences ->
        val format = runCatching {
            ExportFormat.valueOf(preferences[FORMAT] ?: ExportFormat.PDF.name)
        }.getOrDefault(ExportFormat.PDF)
        // A missing Nextcloud flag reads as false, and a missing id set reads as empty.
        ExportDefaults(
            format = format,
            includeNextcloud = preferences[INCLUDE_NEXTCLOUD] ?: false,
            paperlessProfileIds = preferences[PAPERLESS_PROFILE_IDS].orEmpty()
                .mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
                .toSet()
        )
    }

    suspend fun save(defaults: ExportDefaults) {
        // All three keys are written in one edit, so readers never see a half-saved update.
        context.exportPreferencesDataStore.edit { preferences ->
            preferences[FORMAT] = defaults.format.name
            preferences[INCLUDE_NEXTCLOUD] = defaults.includeNextcloud
            // Ids are stored as their UUID string form, which UUID.fromString parses back when
            // reading.
            preferences[PAPERLESS_PROFILE_IDS] = defaults.paperlessProfileIds
                .map { it.toString() }
                .toSet()
        }
    }

    /**
     * These key names are what is persisted, so renaming one orphans previously saved values.
     */
    private companion object {
        val FORMAT = stringPreferencesKey("format")
        val INCLUDE_NEXTCLOUD = booleanPreferencesKey("include_nextcloud")
        val PAPERLESS_PROFILE_IDS = stringSetPreferencesKey("paperless_profile_ids")
    }
}
