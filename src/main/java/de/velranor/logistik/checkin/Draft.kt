/*
 * Normalises and checks the vehicle check-in form, then builds its JSON body. `validate` uses the
 * same `normalizePlate` and `parseKm` rules that `request` and its caller rely on.
 * `filterVehicles` matches plates by substring or by their digits.
 */
package de.velranor.logistik.checkin

import org.json.JSONArray
import org.json.JSONObject

/** Entwurf der Fahrzeugannahme + Validierung: Normalisierung und Plausibilisierung. */
object Draft {

    /**
     * Fixed order of the four photo slots; `request` sends it as `photo_labels`, so the photos
     * list must follow the same order.
     */
    val LABELS = listOf("Vorne", "Hinten", "Links", "Rechts")
    const val KM_MAX = 5_000_000

    enum class Field { PLATE, KM, PHOTOS, SIGNATURE }
    data class Issue(val field: Field, val missingPhoto: Int = -1)

    /** trim, uppercase, Whitespace einzeln. */
    fun normalizePlate(raw: String): String = raw.trim().uppercase().replace(Regex("\\s+"), " ")

    /** Nur Ziffern, Punkte/Leerzeichen frei, hoechstens KM_MAX. */
    fun parseKm(raw: String): Int? {
        /**
         * Dots and spaces are dropped first, e.g. "1.234 567" becomes "1234567".
         */
        val digits = raw.trim().replace(".", "").replace(" ", "")
        /**
         * At most seven digits keeps the value inside Int range; KM_MAX then rejects, e.g.,
         * 7000000.
         */
        if (!digits.matches(Regex("\\d{1,7}"))) return null
        val n = digits.toIntOrNull() ?: return null
        return if (n in 0..KM_MAX) n else null
    }

    /** Welche Pflichtfelder fehlen (nur Fahrzeug-ID, Tacho, 4 Fotos, Unterschrift). */
    fun validate(plate: String?, km: String, photos: List<Boolean>, hasSignature: Boolean): List<Issue> {
        // Issues come in the order PLATE, KM, PHOTOS, SIGNATURE. For photos only the first missing
        // slot is reported, e.g. [true,false,false,true] gives Issue(PHOTOS, 1), and a list
        // shorter than four counts absent entries as missing.
        val issues = mutableListOf<Issue>()
        // A plate made only of spaces normalises to empty and counts as missing.
        if (plate.isNullOrEmpty() || normalizePlate(plate).isEmpty()) issues += Issue(Field.PLATE)
        if (parseKm(km) == null) issues += Issue(Field.KM)
        (0 until 4).firstOrNull { photos.getOrNull(it) != true }?.let { issues += Issue(Field.PHOTOS, it) }
        if (!hasSignature) issues += Issue(Field.SIGNATURE)
        return issues
    }

    /** JSON-Body des Check-ins (4 Fotos, Reihenfolge = LABELS). */
    fun request(plate: String, km: Int, signature: String, photos: List<String>,
                device: String, app: String, clientId: String): JSONObject {
        // Throws IllegalArgumentException unless exactly four photos are given.
        require(photos.size == 4) { "exactly 4 photos" }
        return JSONObject()
            .put("plate", normalizePlate(plate))
            .put("km", km)
            .put("signature", signature)
            .put("photos", JSONArray(photos))
            .put("photo_labels", JSONArray(LABELS))
            .put("device", device.take(120))
            .put("app", app)
            .put("client_id", clientId)
    }

    /** Teilstring ODER numerischer Vergleich ohne fuehrende Nullen. */
    fun filterVehicles(all: List<String>, query: String): List<String> {
        val q = query.trim().uppercase()
        if (q.isEmpty()) return all
        // A digits-only query loses its leading zeros and must equal the plate's digits with
        // leading zeros stripped, e.g. "007" matches "B-AB 7".
        val qNum = if (q.all { it.isDigit() }) q.trimStart('0') else null
        return all.filter { plate ->
            val p = plate.uppercase()
            // `&&` binds tighter than `||`, so the numeric match applies only when `qNum` is set.
            p.contains(q) || (qNum != null) && plate.filter { it.isDigit() }.trimStart('0') == qNum
        }
    }
}
