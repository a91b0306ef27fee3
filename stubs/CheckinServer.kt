/*
 * Stand-in for the check-in server, which can't be had here; written from JMCApi's calls alone.
 * Drivers and the wall tablet's station token come from drivers.json beside this file; check-ins
 * are kept in memory. Start it alone as the README says.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class CheckinServer(data: File = File("stubs/drivers.json")) {
    private val json = JSONObject(data.readText())
    private val drivers = json.getJSONArray("drivers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val scanned = mutableMapOf<String, String>()  // code -> confirmed vehicle QR
    private val present = mutableSetOf<String>()          // codes seen at the wall tablet
    val checkins = mutableListOf<JSONObject>()
    private lateinit var http: HttpServer

    fun start(port: Int): CheckinServer = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/checkin/api/") { ex ->
            val (status, body) = runCatching { route(ex) }.getOrElse { 400 to error("Ungültige Anfrage.", null) }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    @Synchronized
    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path.removePrefix("/checkin/")
        if (path == "api/health") return 200 to JSONObject().put("ok", true)
        val code = ex.requestHeaders.getFirst("X-Driver-Code").orEmpty()
        val driver = drivers.firstOrNull { it.getString("code") == code } ?: return 401 to error("Code ungültig.", null)
        val vehicles = driver.getJSONArray("vehicles").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString()) else JSONObject()
        return when ("${ex.requestMethod} $path") {
            "GET api/me" -> 200 to JSONObject()
                .put("driver", JSONObject().put("name", driver.getString("name"))
                    .put("phone", driver.getString("phone")).put("note", driver.getString("note")))
                .put("vehicles", JSONArray(vehicles.map { it.getString("plate") }))
                .put("qr", scanned[code].orEmpty())
                .put("approved", code in present)
                .put("car_verified", code in scanned)
                .put("daily_state", if (code in present) "present" else "pending")
            "POST api/checkins" -> checkin(code, vehicles.map { it.getString("plate") }, body)
            "POST api/vehicle-scan" -> vehicles.firstOrNull { it.getString("qr") == body.optString("qr") }
                ?.let { scanned[code] = it.getString("qr"); 200 to JSONObject().put("plate", it.getString("plate")) }
                ?: (409 to error("Dieses Fahrzeug ist Ihnen nicht zugeordnet.", "qr"))
            "POST api/presence" -> if (body.optString("token") == json.getString("station_token")) {
                present += code; 200 to JSONObject().put("ok", true)
            } else 403 to error("Unbekanntes Wandtablet.", "token")
            else -> 404 to error("Nicht gefunden.", null)
        }
    }

    private fun checkin(code: String, plates: List<String>, b: JSONObject): Pair<Int, JSONObject> {
        val clientId = b.optString("client_id")
        if (clientId.isBlank()) return 400 to error("client_id fehlt.", "client_id")
        checkins.firstOrNull { it.getString("code") == code && it.getString("client_id") == clientId }
            ?.let { return 200 to result(it) }
        val plate = b.optString("plate")
        if (plate !in plates) return 403 to error("Das Fahrzeug $plate ist Ihnen nicht zugeordnet.", "plate")
        val km = b.optInt("km", -1)
        if (km !in 0..5_000_000) return 400 to error("Ungültiger Kilometerstand.", "km")
        val last = checkins.filter { it.getString("plate") == plate }.maxOfOrNull { it.getInt("km") }
        if (last != null && km < last) return 409 to error("Kilometerstand unter dem letzten Stand ($last km).", "km")
        if (!isData(b.optString("signature"), "image/png", PNG)) return 400 to error("Unterschrift fehlt.", "signature")
        val photos = b.optJSONArray("photos")
        if (photos == null || photos.length() != 4 || (0 until 4).any { !isData(photos.optString(it), "image/jpeg", JPEG) })
            return 400 to error("Es werden vier JPEG-Fotos erwartet.", "photos")
        if (b.optJSONArray("photo_labels")?.toString() != LABELS) return 400 to error("Falsche Foto-Beschriftung.", "photo_labels")
        val stored = JSONObject(b.toString()).put("code", code).put("id", checkins.size + 1L)
            .put("created_at", OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString())
        checkins += stored
        return 201 to result(stored)
    }

    private fun result(c: JSONObject) = JSONObject().put("id", c.getLong("id")).put("created_at", c.getString("created_at"))

    private fun error(message: String, field: String?) = JSONObject().put("error", message).putOpt("field", field)

    /** A data URL of the given type whose bytes start with the format's signature. */
    private fun isData(url: String, mime: String, magic: ByteArray): Boolean {
        val prefix = "data:$mime;base64,"
        if (!url.startsWith(prefix)) return false
        val bytes = runCatching { Base64.getDecoder().decode(url.substring(prefix.length)) }.getOrNull() ?: return false
        return bytes.size > magic.size && magic.indices.all { bytes[it] == magic[it] }
    }

    companion object {
        private val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        private val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
        private val LABELS = JSONArray(listOf("Vorne", "Hinten", "Links", "Rechts")).toString()

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 8790
            CheckinServer().start(port)
            println("Check-in stand-in on http://127.0.0.1:$port/checkin/")
        }
    }
}
