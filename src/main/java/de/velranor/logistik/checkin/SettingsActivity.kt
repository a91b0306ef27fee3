/*
 * Shows the stored driver name and code, the build's server address and version, and lets the user
 * replace the code through a dialog. The dialog checks the input locally, then passes the code to
 * CodeCheck.run. Only a non-null result is written via Store.saveMe, after which render re-reads
 * the store so the screen shows the saved values.
 */
package de.velranor.logistik.checkin

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Einstellungen:
 *   - aktuelle Person + Code, „Code ändern"
 *   - Server, nur Anzeige
 *   - Version (versionName (versionCode)), damit klar ist, was gerade installiert ist
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before render runs. Both render and the save callback read and write
     * through it.
     */
    private lateinit var store: Store

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        store = Store(this)

        Ui.limitWidth(findViewById(R.id.card))
        // Has to come after store is assigned, because render reads the code and name from it.
        render()

        findViewById<TextView>(R.id.server).text = BuildConfig.BASE_URL
        findViewById<TextView>(R.id.version).text = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        findViewById<Button>(R.id.back).setOnClickListener { finish() }
        findViewById<Button>(R.id.change).setOnClickListener { askCode() }
    }

    private fun render() {
        findViewById<TextView>(R.id.driver).text = store.driverName.ifEmpty { "–" }
        // A missing value shows a dash. Store.code already turns a blank value into null, so the
        // elvis covers both missing and blank codes.
        findViewById<TextView>(R.id.code).text = store.code ?: "–"
    }

    /**
     * Code wechseln: nur ein Textfeld. Name und Fahrzeuge kommen bei der Prüfung mit zurück
     * und werden zusammen mit dem Code gespeichert.
     */
    private fun askCode() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // AllCaps upper-cases while typing and LengthFilter caps entry at 20 characters. The
            // click handler still trims, because surrounding spaces pass both filters.
            filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(20))
            hint = getString(R.string.code_hint)
            textSize = 20f
        }
        val wrap = FrameLayout(this).apply {
            setPadding(56, 16, 56, 0)
            addView(input)
        }

        // The positive button gets a null listener here. The real listener is attached after
        // show(), so a click no longer closes the dialog on its own.
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.code_change)
            .setView(wrap)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .show()

        // getButton returns the button only once the dialog is shown, so this lookup has to follow
        // show().
        val save = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        save.setOnClickListener {
            val code = input.text.toString().trim().uppercase()
            // An empty or whitespace-only entry marks the field and leaves the dialog open without
            // starting a check.
            if (code.isEmpty()) {
                input.error = getString(R.string.code_required)
                return@setOnClickListener
            }
            // Dialog bleibt offen, bis der Code geprüft ist.
            save.isEnabled = false
            input.error = null
            // The title switches to the checking text while the request runs and is set back if
            // the check fails.
            dlg.setTitle(R.string.code_checking)
            CodeCheck.run(this, code) { me, reason ->
                // Cancelled while the check ran: the change is dropped and nothing is stored.
                if (!dlg.isShowing) return@run
                // A non-null result stores the code with name and vehicles, refreshes the screen
                // and closes the dialog. Otherwise the button is enabled again and the returned
                // reason appears on the field, so the user can edit and retry.
                if (me != null) {
                    store.saveMe(code, me)
                    render()
                    dlg.dismiss()
                    Toast.makeText(this, getString(R.string.code_changed, me.name), Toast.LENGTH_LONG).show()
                } else {
                    save.isEnabled = true
                    dlg.setTitle(R.string.code_change)
                    input.error = reason
                }
            }
        }
    }
}
