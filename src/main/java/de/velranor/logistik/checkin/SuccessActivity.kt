/*
 * Shows the saved record's id and creation time, both taken from the launching intent. The again
 * button finishes the screen and returns to the previous one.
 */
package de.velranor.logistik.checkin

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Bestätigung nach dem Speichern. */
class SuccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success)

        // A missing id shows 0, and a missing timestamp becomes an empty string, which format
        // returns unchanged.
        val id = intent.getLongExtra("id", 0)
        val at = intent.getStringExtra("created_at") ?: ""
        findViewById<TextView>(R.id.detail).text =
            getString(R.string.saved_detail, id, format(at))

        findViewById<Button>(R.id.again).setOnClickListener { finish() }
    }

    companion object {
        /**
         * Converts an ISO-8601 offset timestamp to the device's time zone as day.month.year ·
         * hours:minutes followed by "Uhr". Any parse failure returns the input as it is.
         */
        fun format(iso: String): String = runCatching {
            OffsetDateTime.parse(iso)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm")) + " Uhr"
        }.getOrDefault(iso)
    }
}
