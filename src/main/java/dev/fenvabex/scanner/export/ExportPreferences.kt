/*
 * Adds a Context extension backed by one preferences DataStore file named export_preferences,
 * which the preferencesDataStore delegate creates lazily.
 */
package dev.fenvabex.scanner.export

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.exportPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "export_preferences"
)
