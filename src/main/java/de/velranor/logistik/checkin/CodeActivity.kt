/*
 * Asks for an access code unless one is already stored, in which case it jumps straight to
 * MainActivity. The click handler normalises the input, locks the button and the `checking` flag
 * while CodeCheck asks the server, and only stores the code via `store.saveMe` once a non-null
 * result comes back.
 */
package de.velranor.logistik.checkin

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CodeActivity : AppCompatActivity() {
    /**
     * Blocks a second check while one is running; it is cleared only inside the CodeCheck
     * callback.
     */
    private var checking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = Store(this)
        if (store.code != null) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_code)
        Ui.limitWidth(findViewById(R.id.card))

        val code = findViewById<EditText>(R.id.code)
        val error = findViewById<TextView>(R.id.error)
        val next = findViewById<Button>(R.id.next)
        next.setOnClickListener {
            val typed = code.text.toString().trim().uppercase()
            // The empty check comes before the `checking` guard, so an empty field still shows the
            // required-code message during a running check.
            if (typed.isEmpty()) { error.text = getString(R.string.code_required); return@setOnClickListener }
            if (checking) return@setOnClickListener
            checking = true; next.isEnabled = false
            error.text = getString(R.string.code_checking)
            CodeCheck.run(this, typed) { me, message ->
                checking = false; next.isEnabled = true
                if (me != null) {
                    // The trimmed, uppercased code is saved, not the raw input.
                    store.saveMe(typed, me)
                    startActivity(Intent(this, MainActivity::class.java)); finish()
                } else {
                    error.text = message
                }
            }
        }
    }
}
