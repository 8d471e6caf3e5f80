/*
 * Wraps the HTTP API of a Paperless server: it checks a token, loads correspondents, document
 * types and tags, creates one such value, and uploads a file as multipart form data. Each public
 * call runs on the IO dispatcher inside runCatching, so bad input, HTTP errors and JSON errors all
 * come back as a failed Result instead of being thrown. Every call first normalizes the base URL
 * through PaperlessUrl and then opens its own HttpURLConnection, which it disconnects in a finally
 * block. The client holds no state, so calls need no set order.
 */
package dev.fenvabex.scanner.paperless

import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no fields, so one instance can be shared and its methods can run at the same time.
 */
class PaperlessClient {
    suspend fun testConnection(baseUrl: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanUrl = PaperlessUrl.normalize(baseUrl)
            require(token.isNotBlank()) { "Le jeton Paperless est requis." }
            val connection = (URL("$cleanUrl/api/").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Token ${token.trim()}")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            try {
                // Reading responseCode is what sends the GET; a 2xx code yields Unit and any other
                // code becomes a failed Result with a French message.
                when (connection.responseCode) {
                    in 200..299 -> Unit
                    401, 403 -> error("Jeton refusé par Paperless.")
                    else -> error("Paperless a répondu avec le code ${connection.responseCode}.")
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Makes three paginated fetches one after another, so a failure on any one of them fails the
     * whole catalog and the values already fetched are dropped.
     */
    suspend fun metadataCatalog(
        baseUrl: String,
        token: String,
    ): Result<PaperlessMetadataCatalog> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanUrl = PaperlessUrl.normalize(baseUrl)
            PaperlessMetadataCatalog(
                correspondents = getAllMetadata(cleanUrl, token, "correspondents"),
                documentTypes = getAllMetadata(cleanUrl, token, "document_types"),
                tags = getAllMetadata(cleanUrl, token, "tags"),
            )
        }
    }

    suspend fun createMetadata(
        baseUrl: String,
        token: String,
        kind: PaperlessMetadataKind,
        name: String,
    ): Result<PaperlessMetadataValue> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanUrl = PaperlessUrl.normalize(baseUrl)
            require(token.isNotBlank()) { "Le jeton Paperless est introuvable." }
            require(name.isNotBlank()) { "Le nom de la valeur est vide." }

            val connection = (URL("$cleanUrl/api/${kind.resource}/").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Token ${token.trim()}")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connectTimeout = 10_000
                readTimeout = 20_000
            }

            try {
                // The JSON body must be fully written and the stream closed before responseCode is
                // read, because reading the code sends the request.
                connection.outputStream.use { output ->
                    output.write(JSONObject().put("name", name.trim()).toString().toByteArray(Charsets.UTF_8))
                }
                val code = connection.responseCode
                // On error codes the body comes from errorStream, which can be null; orEmpty makes
                // it an empty string in that case.
                val body = if (code in 200..299) {
                    connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                } else {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                }
                when (code) {
                    in 200..299 -> {
                        // If the reply is not JSON or lacks an integer id or a string name, this
                        // throws, and runCatching turns that into a failed Result.
                        val json = JSONObject(body)
                        PaperlessMetadataValue(
                            id = json.getInt("id"),
                            name = json.getString("name"),
                        )
                    }
                    401, 403 -> error("Jeton refusé par Paperless.")
                    else -> error("Paperless a refusé la création (code $code).")
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun upload(
        baseUrl: String,
        token: String,
        document: File,
        fileName: String,
        mimeType: String,
        title: String,
        created: String?,
        metadata: PaperlessUploadMetadata = PaperlessUploadMetadata(),
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanUrl = PaperlessUrl.normalize(baseUrl)
            require(token.isNotBlank()) { "Le jeton Paperless est introuvable." }
            require(document.isFile) { "Le document à envoyer est introuvable." }

            // The boundary is built from the current time in milliseconds and is not checked
            // against the file bytes.
            val boundary = "FenvabexScanner-${System.currentTimeMillis()}"
            val connection = (URL("$cleanUrl/api/documents/post_document/").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Chunked mode streams the file in 64 KiB chunks, so the whole body is not held in
                // memory and no Content-Length is needed.
                setChunkedStreamingMode(64 * 1024)
                setRequestProperty("Authorization", "Token ${token.trim()}")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                connectTimeout = 15_000
                readTimeout = 60_000
            }

            try {
                DataOutputStream(connection.outputStream).use { output ->
                    if (title.isNotBlank()) output.writeTextPart(boundary, "title", title.trim())
                    // created is sent as given, not trimmed, whereas title is trimmed first.
                    if (!created.isNullOrBlank()) output.writeTextPart(boundary, "created", created)
                    metadata.correspondentId?.let { output.writeTextPart(boundary, "correspondent", it.toString()) }
                    metadata.documentTypeId?.let { output.writeTextPart(boundary, "document_type", it.toString()) }
                    // Each tag is sent as its own repeated "tags" part, and distinct drops
                    // duplicates, so [3, 3, 5] sends two parts.
                    metadata.tagIds.distinct().forEach { output.writeTextPart(boundary, "tags", it.toString()) }
                    output.writeBytes("--$boundary\r\n")
                    // The file part must come after the text fields, and its filename goes through
                    // safeHeader so that it cannot end the quoted header early.
                    output.writeBytes("Content-Disposition: form-data; name=\"document\"; filename=\"${fileName.safeHeader()}\"\r\n")
                    output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                    document.inputStream().use { input -> input.copyTo(output) }
                    // The closing delimiter has two trailing dashes, which ends the multipart
                    // body.
                    output.writeBytes("\r\n--$boundary--\r\n")
                }

                val code = connection.responseCode
                val body = if (code in 200..299) {
                    connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                } else {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                }
                when (code) {
                    in 200..299 -> body.trim().trim('"').ifBlank { "tâche créée" }
                    401, 403 -> error("Jeton refusé par Paperless.")
                    else -> error("L’envoi Paperless a échoué (code $code).")
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Writes one multipart text field. writeBytes keeps only the low byte of each char, so
     * boundary and name must be ASCII, while value is encoded as UTF-8 to keep accented text
     * intact.
     */
    private fun DataOutputStream.writeTextPart(boundary: String, name: String, value: String) {
        writeBytes("--$boundary\r\n")
        writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        write(value.toByteArray(Charsets.UTF_8))
        writeBytes("\r\n")
    }

    /**
     * Replaces CR, LF and double quote with an underscore, so a"b.pdf becomes a_b.pdf.
     */
    private fun String.safeHeader(): String = replace(Regex("[\\r\\n\\\"]"), "_")

    private fun getAllMetadata(
        baseUrl: String,
        token: String,
        resource: String,
    ): List<PaperlessMetadataValue> {
        // Starts with a page size of 100 and then follows each page's "next" URL until there is
        // none, adding the results of every page to one list.
        var nextUrl: String? = "$baseUrl/api/$resource/?page_size=100"
        val results = mutableListOf<PaperlessMetadataValue>()
        while (nextUrl != null) {
            val connection = (URL(nextUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Token ${token.trim()}")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 10_000
                readTimeout = 20_000
            }
            try {
                val code = connection.responseCode
                if (code == 401 || code == 403) error("Jeton refusé par Paperless.")
                if (code !in 200..299) error("Impossible de récupérer les métadonnées Paperless (code $code).")
                // Reached only on a 2xx code, so inputStream is read directly. A page without a
                // "results" array, or an entry without an id or name, throws and ends the whole
                // fetch.
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(body)
                val array = json.getJSONArray("results")
                for (index in 0 until array.length()) {
                    val value = array.getJSONObject(index)
                    results += PaperlessMetadataValue(value.getInt("id"), value.getString("name"))
                }
                // optString returns an empty string when "next" is missing, and a JSON null may
                // come back as the text "null". Both cases set nextUrl to null, which stops the
                // loop.
                nextUrl = json.optString("next").takeIf { it.isNotBlank() && it != "null" }
            } finally {
                connection.disconnect()
            }
        }
        return results
    }
}
