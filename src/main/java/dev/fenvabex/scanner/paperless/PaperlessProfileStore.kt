/*
 * Keeps the list of Paperless profiles as one JSON array string under a single preferences key and
 * exposes it as a flow. Each write decodes the whole stored list, changes it by profile id and
 * re-encodes it inside one DataStore edit, so one write cannot overwrite another.
 */
package dev.fenvabex.scanner.paperless

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class PaperlessProfileStore(private val context: Context) {
    /**
     * Emits a newly decoded list on every change to the stored preferences, and an empty list
     * while the key is absent.
     */
    val profiles: Flow<List<PaperlessProfile>> = context.paperlessDataStore.data.map { preferences ->
        preferences[PROFILES].orEmpty().decode()
    }

    /**
     * Drops any profile with the same id and appends this one, so updating B in [A, B, C] gives
     * [A, C, B].
     */
    suspend fun upsert(profile: PaperlessProfile) {
        context.paperlessDataStore.edit { preferences ->
            val next = preferences[PROFILES].orEmpty()
                .decode()
                .filterNot { it.id == profile.id }
                .plus(profile)
            preferences[PROFILES] = next.encode()
        }
    }

    suspend fun delete(id: UUID): PaperlessProfile? {
        var deleted: PaperlessProfile? = null
        context.paperlessDataStore.edit { preferences ->
            val current = preferences[PROFILES].orEmpty().decode()
            // This is set inside the edit, so the returned profile comes from the list that was
            // rewritten; it is null when no profile has this id.
            deleted = current.firstOrNull { it.id == id }
            preferences[PROFILES] = current
                .filterNot { it.id == id }
                .encode()
        }
        return deleted
    }

    private fun List<PaperlessProfile>.encode(): String {
        val array = JSONArray()
        forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id.toString())
                    .put("name", profile.name)
                    .put("baseUrl", profile.baseUrl)
                    .put("tokenReference", profile.tokenReference),
            )
        }
        return array.toString()
    }

    // Unparseable JSON yields an empty list; malformed entries are skipped.
    private fun String.decode(): List<PaperlessProfile> = runCatching {
        val array = JSONArray(this)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Each entry is parsed on its own, so a missing field, a bad UUID or an exception
                // from URL normalization drops only that profile.
                runCatching {
                    PaperlessProfile(
                        id = UUID.fromString(item.getString("id")),
                        name = item.getString("name"),
                        baseUrl = PaperlessUrl.normalize(item.getString("baseUrl")),
                        tokenReference = item.getString("tokenReference"),
                    )
                }.onSuccess(::add)
            }
        }
    }.getOrDefault(emptyList())

    private companion object {
        val PROFILES = stringPreferencesKey("profiles_json")
    }
}
