/*
 * STAND-IN for a Paperless-ngx server: a small working HTTP server on 127.0.0.1 (port chosen at
 * start) for what PaperlessClient calls. It checks "Authorization: Token <token>" (401 otherwise),
 * answers GET /api/, pages GET /api/correspondents/, /api/document_types/ and /api/tags/ (results,
 * next), creates values from POSTed {name} (a duplicate name refused with 400) and takes
 * POST /api/documents/post_document/ as multipart, keeping the file and its fields and answering
 * a task id as a JSON string. What it receives is kept so that a run or test can read it back.
 */
package dev.fenvabex.scanner.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PaperlessServerStandIn(private val token: String) : AutoCloseable {
    class Document(val fileName: String, val mimeType: String, val bytes: ByteArray, val fields: Map<String, List<String>>)

    private class Part(val headers: String, val bytes: ByteArray) {
        val name = Regex("""name="([^"]*)"""").find(headers)?.groupValues?.get(1)
        val fileName = Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1)
        val mimeType = Regex("""Content-Type: (\S+)""", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
    }

    private val values = mapOf(
        "correspondents" to CopyOnWriteArrayList<Pair<Int, String>>(),
        "document_types" to CopyOnWriteArrayList(),
        "tags" to CopyOnWriteArrayList(),
    )
    private var nextId = 1
    val documents = CopyOnWriteArrayList<Document>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /** Adds a correspondent, document type or tag ("correspondents", "document_types", "tags"). */
    @Synchronized
    fun add(resource: String, name: String): Int {
        val list = values.getValue(resource)
        if (list.any { it.second.equals(name, ignoreCase = true) }) return -1
        return nextId++.also { list += it to name }
    }

    fun idOf(resource: String, name: String): Int? = values.getValue(resource).firstOrNull { it.second == name }?.first

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Token $token") {
            return exchange.reply(401, """{"detail":"Invalid token."}""")
        }
        val path = exchange.requestURI.path
        val resource = path.removePrefix("/api/").removeSuffix("/")
        when {
            path == "/api/" && exchange.requestMethod == "GET" -> exchange.reply(200, "{}")
            resource in values && exchange.requestMethod == "GET" -> exchange.reply(200, page(exchange.requestURI, resource))
            resource in values && exchange.requestMethod == "POST" -> {
                val name = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("name")
                val id = add(resource, name)
                if (id < 0) {
                    exchange.reply(400, JSONObject().put("name", JSONArray().put("Ce nom existe déjà.")).toString())
                } else {
                    exchange.reply(201, JSONObject().put("id", id).put("name", name).toString())
                }
            }
            path == "/api/documents/post_document/" && exchange.requestMethod == "POST" -> postDocument(exchange)
            else -> exchange.reply(404, """{"detail":"Not found."}""")
        }
    }

    private fun page(uri: URI, resource: String): String {
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val size = query["page_size"]?.toIntOrNull() ?: 25
        val page = query["page"]?.toIntOrNull() ?: 1
        val all = values.getValue(resource)
        val results = JSONArray()
        all.drop((page - 1) * size).take(size).forEach { (id, name) -> results.put(JSONObject().put("id", id).put("name", name)) }
        val next = if (page * size < all.size) "$url/api/$resource/?page=${page + 1}&page_size=$size" else JSONObject.NULL
        return JSONObject().put("count", all.size).put("next", next).put("results", results).toString()
    }

    private fun postDocument(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val parts = body.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.map { segment ->
            val content = segment.removePrefix("\r\n")
            Part(content.substringBefore("\r\n\r\n"), content.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        val file = parts.firstOrNull { it.name == "document" && it.fileName != null }
            ?: return exchange.reply(400, """{"document":["Aucun fichier."]}""")
        val fields = parts.filter { it !== file }.groupBy({ it.name.orEmpty() }, { it.bytes.toString(Charsets.UTF_8) })
        documents += Document(file.fileName.orEmpty(), file.mimeType.orEmpty(), file.bytes, fields)
        exchange.reply(200, "\"${UUID.randomUUID()}\"")
    }

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
