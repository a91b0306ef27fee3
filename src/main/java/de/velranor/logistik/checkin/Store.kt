/*
 * Keeps the driver's code, name and vehicle list in one private SharedPreferences file. Each
 * property reads or writes its own key on every access.
 */
package de.velranor.logistik.checkin

import android.content.Context

import org.json.JSONArray

/**
 * Lokale Einstellungen in einem normalen Preferences-Feld.
 */
class Store(ctx: Context) {
    private val p = ctx.getSharedPreferences("jmc", Context.MODE_PRIVATE)

    /**
     * Stored trimmed and upper-cased. A blank or missing value reads back as null.
     */
    var code: String?
        get() = p.getString("code", null)?.takeIf { it.isNotBlank() }
        set(v) { p.edit().putString("code", v?.trim()?.uppercase()).apply() }

    var driverName: String
        get() = p.getString("driverName", "") ?: ""
        set(v) { p.edit().putString("driverName", v).apply() }

    /**
     * Held as a JSON array string. Unreadable content yields an empty list instead of an
     * exception.
     */
    var vehicles: List<String>
        get() = runCatching {
            val a = JSONArray(p.getString("vehicles", "[]"))
            (0 until a.length()).map { a.getString(it) }
        }.getOrDefault(emptyList())
        set(v) { p.edit().putString("vehicles", JSONArray(v).toString()).apply() }

    /** Merkt sich den Code sowie Name und Fahrzeuge aus der Prüfung. */
    fun saveMe(code: String, me: JMCApi.Me) {
        // Each assignment calls its own apply(), so the three values are written as separate
        // edits.
        this.code = code
        driverName = me.name
        vehicles = me.vehicles
    }
}
