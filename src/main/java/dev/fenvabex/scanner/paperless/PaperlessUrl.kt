package dev.fenvabex.scanner.paperless

import java.net.URI

object PaperlessUrl {
    /**
     * Returns the trimmed http(s) base URL without trailing slash; anything else is rejected with
     * an IllegalArgumentException whose French message is shown to the user.
     */
    fun normalize(url: String): String {
        val clean = url.trim().trimEnd('/')
        require(clean.isNotBlank()) { "L’adresse du serveur Paperless est requise." }
        val uri = runCatching { URI(clean) }.getOrNull()
        require(uri?.scheme?.lowercase() in setOf("http", "https") && !uri?.host.isNullOrBlank()) {
            "L’adresse Paperless doit commencer par http:// ou https://."
        }
        return clean
    }
}
