/*
 * Stand-in for the servers the app talks to, which can't be reached here: the cloud bridge with
 * the Google Sheet behind it (adminSync), the signup backend's short-link request, the link
 * shortener's create call, and the release server with its APK. It listens on 127.0.0.1 only;
 * the app reaches it through the settings quarotia.bridgeUrl, quarotia.signupUrl,
 * quarotia.shortenerUrl and quarotia.releaseUrl (see the README).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves in-memory imitations of the bridge, signup, shortener and release endpoints from the JDK
 * HttpServer on a local port, and only after start is called. loadSheet sets the token and seeds
 * rows. An adminSync call must carry that token: it records the deleted ids, merges the payload
 * tables by keeping the row with the larger updatedAt for each id, and answers with every table
 * and every deleted-id set. Until publishRelease is called, /release and /app.apk answer 404.
 */
class CloudStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    private var token = ""
    private val tables = listOf("courses", "registrations", "classLogs", "classResponses", "signupGroups")
    private val rows = tables.associateWith { LinkedHashMap<String, JSONObject>() }
    private val deleted = mapOf(
        "courses" to "deletedCourseIds", "registrations" to "deletedRegistrationIds",
        "classLogs" to "deletedClassLogIds", "signupGroups" to "deletedSignupGroupIds",
    ).mapValues { linkedSetOf<String>() to it.value }
    private val shortLinks = LinkedHashMap<String, String>()

    /** False makes the signup backend answer 503, so the app falls back to the shortener. */
    var signupBackendUp = true
    private var release: JSONObject? = null
    private var apk: File? = null

    init {
        server.createContext("/bridge") { reply(it) { bridge(JSONObject(it.requestBody.reader().readText())) } }
        server.createContext("/signup") { exchange ->
            reply(exchange) {
                if (!signupBackendUp) return@reply 503 to JSONObject().put("error", "signup backend down")
                val query = exchange.requestURI.rawQuery.orEmpty()
                if (param(query, "action") != "shortLink") return@reply 400 to JSONObject().put("error", "unknown action")
                val longUrl = "${baseUrl}/signup?" + query.split('&').filterNot { it.startsWith("action=") }.joinToString("&")
                200 to JSONObject().put("shortUrl", shortLink(longUrl))
            }
        }
        server.createContext("/api-create.php") { exchange ->
            val url = param(exchange.requestURI.rawQuery.orEmpty(), "url")
            send(exchange, if (url.isNullOrBlank()) 400 else 200, if (url.isNullOrBlank()) "Error" else shortLink(url), "text/plain")
        }
        server.createContext("/release") { reply(it) { release?.let { 200 to it } ?: (404 to JSONObject().put("error", "no release")) } }
        server.createContext("/app.apk") { exchange ->
            val file = apk
            if (file == null) send(exchange, 404, "", "text/plain") else {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Replaces the sheet: its API token and the rows students' signups put there. */
    @Synchronized
    fun loadSheet(sheet: JSONObject) {
        token = sheet.optString("apiToken")
        rows.values.forEach { it.clear() }
        deleted.values.forEach { it.first.clear() }
        shortLinks.clear()
        listOf("registrations", "classResponses").forEach { table -> merge(table, sheet.optJSONArray(table)) }
    }

    /** Serves [file] as the newest release, its SHA-256 computed from the file. */
    fun publishRelease(file: File, versionCode: Int, versionName: String, notes: String) {
        apk = file
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        release = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("apkUrl", "$baseUrl/app.apk").put("sha256", sha).put("notes", notes).put("mandatory", false)
    }

    fun rows(table: String): List<JSONObject> = synchronized(this) { rows.getValue(table).values.toList() }

    @Synchronized
    private fun bridge(request: JSONObject): Pair<Int, JSONObject> {
        if (request.optString("action") != "adminSync") return 400 to JSONObject().put("ok", false).put("message", "Unknown action")
        if (token.isEmpty() || request.optString("apiToken") != token) {
            return 401 to JSONObject().put("ok", false).put("message", "The API token does not match this sheet")
        }
        val payload = request.getJSONObject("payload")
        deleted.forEach { (table, ids) ->
            val sent = payload.optJSONArray(ids.second) ?: JSONArray()
            repeat(sent.length()) { ids.first += sent.getString(it) }
        }
        listOf("courses", "registrations", "classLogs", "signupGroups").forEach { merge(it, payload.optJSONArray(it)) }
        val answer = JSONObject().put("ok", true)
            .put("message", "Synced ${rows.getValue("courses").size} events and ${rows.getValue("registrations").size} students")
        rows.forEach { (table, byId) -> answer.put(table, JSONArray(byId.values)) }
        deleted.values.forEach { (ids, key) -> answer.put(key, JSONArray(ids)) }
        return 200 to answer
    }

    /** Newest updatedAt wins per id; deleted ids stay out. */
    private fun merge(table: String, incoming: JSONArray?) {
        val byId = rows.getValue(table)
        val gone = deleted[table]?.first.orEmpty()
        gone.forEach { byId.remove(it) }
        repeat(incoming?.length() ?: 0) { index ->
            val row = incoming!!.getJSONObject(index)
            val id = row.optString("id")
            val old = byId[id]
            if (id.isNotBlank() && id !in gone && (old == null || row.optLong("updatedAt") > old.optLong("updatedAt"))) byId[id] = row
        }
    }

    @Synchronized
    private fun shortLink(longUrl: String): String =
        shortLinks.getOrPut(longUrl) { "https://tinyurl.com/qt" + Integer.toString(shortLinks.size + 1, 36) }

    private fun param(query: String, name: String): String? =
        query.split('&').map { it.substringBefore('=') to it.substringAfter('=', "") }
            .firstOrNull { it.first == name }?.second?.let { URLDecoder.decode(it, "UTF-8") }

    private fun reply(exchange: HttpExchange, handler: () -> Pair<Int, JSONObject>) {
        val (status, body) = runCatching(handler).getOrElse { 400 to JSONObject().put("ok", false).put("message", "Bad request: ${it.message}") }
        send(exchange, status, body.toString(), "application/json")
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/**
 * Starts the stand-in alone: port=8787 sheet=FILE.json [apk=FILE versionCode=N versionName=X notes=TEXT]
 */
fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val stub = CloudStub(options["port"]?.toInt() ?: 8787)
    stub.loadSheet(JSONObject(File(options.getValue("sheet")).readText()))
    options["apk"]?.let {
        stub.publishRelease(File(it), options["versionCode"]?.toInt() ?: 43, options["versionName"] ?: "0.4.3", options["notes"].orEmpty())
    }
    stub.start()
    val base = stub.baseUrl
    println("Stand-in listening. Start the app with:")
    println("-Dquarotia.bridgeUrl=$base/bridge -Dquarotia.signupUrl=$base/signup -Dquarotia.shortenerUrl=$base/api-create.php -Dquarotia.releaseUrl=$base/release")
}
