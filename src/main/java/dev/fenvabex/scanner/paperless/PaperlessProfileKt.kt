@file:JvmName("PaperlessProfileKt")

package dev.fenvabex.scanner.paperless

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore per process for the "paperless_profiles" file.
 */
internal val Context.paperlessDataStore: DataStore<Preferences> by preferencesDataStore(name = "paperless_profiles")
