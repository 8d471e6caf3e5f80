/*
 * Models a saved Paperless server profile and stores profiles in a preferences DataStore; new
 * profiles get a random UUID, a trimmed name, a normalized base URL and a token key derived from
 * that UUID.
 */
package dev.fenvabex.scanner.paperless

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID

data class PaperlessProfile(
    val id: UUID,
    val name: String,
    val baseUrl: String,
    val tokenReference: String,
) {
    companion object {
        fun create(name: String, baseUrl: String): PaperlessProfile {
            val id = UUID.randomUUID()
            // Only a key to the token is kept here, built from the id, e.g. paperless-token-
            // followed by the UUID text.
            return PaperlessProfile(
                id = id,
                name = name.trim(),
                baseUrl = PaperlessUrl.normalize(baseUrl),
                tokenReference = "paperless-token-$id",
            )
        }
    }
}

/**
 * DataStore delegate backed by the preferences file named paperless_profiles.
 */
internal val Context.paperlessDataStore: DataStore<Preferences> by preferencesDataStore(name = "paperless_profiles")
