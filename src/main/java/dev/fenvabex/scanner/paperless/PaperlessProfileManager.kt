/*
 * Keeps profiles and their tokens in step: save writes the token into the secret store, then
 * upserts the profile, and removes the token again if that upsert throws; delete removes the
 * profile, then its token; token reads it back by the profile's key.
 */
package dev.fenvabex.scanner.paperless

import dev.fenvabex.scanner.security.SecretStore
import java.util.UUID

class PaperlessProfileManager(
    private val profiles: PaperlessProfileStore,
    private val secrets: SecretStore,
) {
    suspend fun save(id: UUID?, name: String, baseUrl: String, token: String): PaperlessProfile {
        require(name.isNotBlank()) { "Le nom du profil est requis." }
        require(token.isNotBlank()) { "Le jeton Paperless est requis." }

        // A null id makes a new profile; a given id keeps that id and builds the same key format
        // as create, so the existing token entry is replaced.
        val profile = if (id == null) {
            PaperlessProfile.create(name, baseUrl)
        } else {
            PaperlessProfile(
                id = id,
                name = name.trim(),
                baseUrl = PaperlessUrl.normalize(baseUrl),
                tokenReference = "paperless-token-$id",
            )
        }

        // Writing the secret first means a profile is only persisted once its token is stored; the
        // catch below undoes this write.
        secrets.put(profile.tokenReference, token.trim())
        try {
            profiles.upsert(profile)
        } catch (error: Throwable) {
            // Drop the stored token again if the profile could not be persisted.
            secrets.remove(profile.tokenReference)
            throw error
        }
        return profile
    }

    suspend fun delete(profile: PaperlessProfile) {
        profiles.delete(profile.id)
        secrets.remove(profile.tokenReference)
    }

    fun token(profile: PaperlessProfile): String? = secrets.get(profile.tokenReference)
}
