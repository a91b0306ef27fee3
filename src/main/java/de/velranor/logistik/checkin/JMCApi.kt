/*
 * Wraps blocking HTTP calls to a check-in server: a health probe, a driver profile fetch, check-in
 * submission, vehicle QR confirmation and presence confirmation from a scanned station code. Every
 * call except the health probe builds its connection with open, which joins base and path and
 * attaches the normalized driver code header. Each of those calls then passes the connection to
 * read, which turns any response into a status code plus optional JSON. Callers map status codes
 * to Result, Me or the exception types, so failures surface as thrown IOExceptions rather than
 * return values.
 */
package de.velranor.logistik.checkin

import android.net.Uri
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client für den Check-in-Server. Der Fahrer wird über den Header
 * X-Driver-Code identifiziert.
 * Blockierend: immer außerhalb des Main-Threads aufrufen.
 */
class JMCApi(
    val base: String,
    val driverCode: String,
) {
    /** Fahrerdaten und Freigabestatus aus api/me. */
    data class Me(
        val name: String,
        val phone: String,
        val note: String,
        val vehicles: List<String>,
        val qr: String = "",
        val approved: Boolean = false,
        val carVerified: Boolean = false,
        val dailyState: String = "pending",
    )

    /**
     * duplicate is true when the server answered 200 instead of 201, meaning the check-in already
     * existed.
     */
    data class Result(val id: Long, val createdAt: String, val duplicate: Boolean)

    /** 400/403/409: Ablehnung durch den Server, optional mit betroffenem Feld. */
    class Rejected(msg: String, val field: String?) : IOException(msg)

    /** 401: Code ungültig. */
    class Unauthorized : IOException("Code ungültig.")

    private fun url(path: String) = URL("${base.trimEnd('/')}/${path.trimStart('/')}")

    private fun open(path: String, method: String): HttpURLConnection =
        (url(path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            useCaches = false
            /**
             * The code is trimmed and uppercased, so " ab12 " is sent as "AB12".
             */
            setRequestProperty("X-Driver-Code", driverCode.trim().uppercase())
        }

    private fun read(c: HttpURLConnection): Pair<Int, JSONObject?> {
        val code = c.responseCode
        // For status 400 and above the body comes from errorStream, which may be null; the text is
        // then empty.
        val stream = if (code < 400) c.inputStream else c.errorStream
        val text = stream?.use { s ->
            BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
        }.orEmpty()
        // An empty or non-object body yields null JSON instead of throwing, so callers can still
        // branch on the status code.
        return code to runCatching { JSONObject(text) }.getOrNull()
    }

    /** Liveness-Probe ohne Fahrer-Header. */
    fun health(): Boolean = runCatching {
        (url("api/health").openConnection() as HttpURLConnection).apply {
            // Any exception, including a connection failure or a non-JSON body, becomes false
            // through getOrDefault; true needs status 200 and "ok": true.
            connectTimeout = 3000
            readTimeout = 3000
        }.let { c ->
            if (c.responseCode != 200) false
            else BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8))
                .use { JSONObject(it.readText()).optBoolean("ok") }
        }
    }.getOrDefault(false)

    /** Fahrerdaten abrufen. 401 → Code ungültig. */
    fun me(): Me {
        // Replaces the 60-second read timeout set in open with 15 seconds for this lookup.
        val c = open("api/me", "GET").apply { readTimeout = 15_000 }
        val (code, j) = read(c)
        // Other codes become an IOException such as "HTTP 500: message" when the body has a
        // nonempty error field, otherwise just "HTTP 500".
        when (code) {
            200 -> Unit
            401 -> throw Unauthorized()
            else -> throw IOException("HTTP $code" + (j?.optString("error")?.takeIf { it.isNotEmpty() }?.let { ": " + it }.orEmpty()))
        }
        return parseMe(j ?: throw IOException("Ungültige Antwort vom Server."))
    }

    /** Einen Check-in absenden; 200 bedeutet bereits vorhanden (Duplikat). */
    fun submit(body: JSONObject): Result {
        val c = open("api/checkins", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // The declared length is the UTF-8 byte count, not the character count, so non-ASCII text
        // is sent in full.
        c.setFixedLengthStreamingMode(bytes.size)
        c.outputStream.use { it.write(bytes) }
        val (code, j) = read(c)
        return when (code) {
            // Both 200 and 201 require id and created_at in the body; a missing body throws
            // IOException.
            200, 201 -> Result(
                id = j?.getLong("id") ?: throw IOException("Ungültige Antwort vom Server."),
                createdAt = j.getString("created_at"),
                duplicate = code == 200,
            )
            // Rejected carries the server error text, or "Ungültige Daten." when absent, plus the
            // field name only if it is nonempty.
            400, 403, 409 -> throw Rejected(j?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Ungültige Daten.", j?.optString("field")?.takeIf { it.isNotEmpty() })
            401 -> throw Unauthorized()
            else -> throw IOException("HTTP $code" + (j?.optString("error")?.takeIf { it.isNotEmpty() }?.let { ": " + it }.orEmpty()))
        }
    }

    /** Fahrzeug-QR bestätigen. */
    fun vehicleScan(value: String) {
        val c = open("api/vehicle-scan", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        // finally disconnects even when writing or reading throws.
        try {
            c.outputStream.use { it.write(JSONObject().put("qr", value).toString().toByteArray(Charsets.UTF_8)) }
            val (code, j) = read(c)
            // Only 200 counts as success; every other code, 401 included, becomes a plain
            // IOException with the server error or the fallback text.
            if (code != 200) {
                throw IOException(j?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Fahrzeug nicht bestätigt.")
            }
        } finally {
            c.disconnect()
        }
    }

    /** Wandtablet-QR prüfen und dessen Token an den Server senden. */
    fun presence(value: String) {
        val uri = Uri.parse(value)
        // The token is the URI fragment minus a leading "station=": fragment "station=a_B-9" gives
        // "a_B-9", and a missing fragment gives an empty token, which the regex rejects.
        val token = uri.fragment?.removePrefix("station=").orEmpty()
        // The scan is validated locally, so a malformed code fails before any request is sent.
        if (uri.scheme != "https" || uri.host != "checkin.nordhafen.example" || uri.path != "/checkin/driver" || !Regex("[A-Za-z0-9_-]+").matches(token)) {
            throw IOException("Bitte den Nordhafen-QR-Code am Wandtablet scannen.")
        }
        val c = open("api/presence", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            c.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray(Charsets.UTF_8)) }
            val (code, j) = read(c)
            if (code != 200) throw IOException(j?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Freigabe fehlgeschlagen.")
        } finally {
            c.disconnect()
        }
    }

    companion object {
        fun parseMe(j: JSONObject): Me {
            // A missing driver object or a blank name throws; the other fields fall back to empty
            // strings or false.
            val d = j.optJSONObject("driver") ?: throw IOException("Ungültige Antwort vom Server.")
            // Vehicle entries are trimmed and blanks dropped, a missing array gives an empty list,
            // and daily_state defaults to "pending".
            return Me(
                name = d.optString("name").trim().ifEmpty { null } ?: throw IOException("Ungültige Antwort vom Server."),
                phone = d.optString("phone"),
                note = d.optString("note"),
                vehicles = (j.optJSONArray("vehicles")?.let { a ->
                    (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() }
                }).orEmpty(),
                qr = j.optString("qr"),
                approved = j.optBoolean("approved"),
                carVerified = j.optBoolean("car_verified"),
                dailyState = j.optString("daily_state", "pending"),
            )
        }
    }
}
