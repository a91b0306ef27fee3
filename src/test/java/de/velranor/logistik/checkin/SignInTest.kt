/*
 * Checks code entry and the settings screen against the local check-in server. typeCode builds
 * CodeActivity, types a code and taps next. error waits until the checking message has been
 * replaced by the outcome of the check. Results are read from the views, the started activities
 * and a fresh Store.
 */
package de.velranor.logistik.checkin

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = stub()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    private fun typeCode(code: String): CodeActivity {
        val a = Robolectric.buildActivity(CodeActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.code).setText(code)
        a.findViewById<Button>(R.id.next).performClick()
        return a
    }

    private fun error(a: CodeActivity): String {
        // The check runs off the main thread, and while it runs the error view holds the checking
        // text.
        waitFor { a.findViewById<TextView>(R.id.error).text.toString() != a.getString(R.string.code_checking) }
        return a.findViewById<TextView>(R.id.error).text.toString()
    }

    @Test
    fun rightCodeSavesDriverAndOpensForm() {
        // The code is typed with surrounding spaces and in lowercase, and is expected to be stored
        // trimmed and uppercase.
        val a = typeCode(" k7q2m9 ")
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // A new Store reads what CodeActivity saved: code, driver name and vehicles.
        val store = Store(app)
        assertEquals("K7Q2M9", store.code)
        assertEquals("Jana Becker", store.driverName)
        assertEquals(listOf("HH JM 7", "HH JM 1042", "HH JM 305"), store.vehicles)

        // The saved code skips the entry screen.
        val again = Robolectric.buildActivity(CodeActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun emptyWrongAndOfflineCodesStay() {
        // A blank code fails without a request; an unknown one is refused by the server.
        assertEquals(app.getString(R.string.code_required), error(typeCode("  ")))
        assertEquals(app.getString(R.string.code_wrong), error(typeCode("NOPE")))
        server.stop()
        // With the server down, the message starts with the offline text and a line break, and no
        // code is saved.
        assertTrue(error(typeCode("K7Q2M9")).startsWith(app.getString(R.string.offline) + "\n"))
        assertEquals(null, Store(app).code)
    }

    @Test
    fun settingsShowDriverAndChangeCode() {
        // Seeds a driver with no vehicles, so the settings screen has values to show.
        Store(app).saveMe("T4W8", JMCApi.Me("Tomasz Nowak", "", "", emptyList()))
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Tomasz Nowak", "T4W8", BuildConfig.BASE_URL, "1.3 (4)"),
            listOf(text(R.id.driver), text(R.id.code), text(R.id.server), text(R.id.version)))

        a.findViewById<Button>(R.id.change).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's input has no id, so it is found with first.
        val input = dialog.window!!.decorView.first(EditText::class.java)!!
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Saving an empty input puts the required error on the input.
        save.performClick()
        assertEquals(a.getString(R.string.code_required), input.error)

        input.setText("NOPE")
        save.performClick()
        // The save button stays disabled while the code is checked, so being enabled again means
        // the check is done.
        waitFor { save.isEnabled }
        assertEquals(a.getString(R.string.code_wrong), input.error)
        // A wrong code leaves the stored code unchanged.
        assertEquals("T4W8", Store(app).code)

        input.setText("K7Q2M9")
        save.performClick()
        // A correct code closes the dialog, updates the screen and shows a toast with the new
        // driver's name.
        waitFor { !dialog.isShowing }
        assertEquals("K7Q2M9", text(R.id.code))
        assertEquals("Jana Becker", text(R.id.driver))
        assertEquals(a.getString(R.string.code_changed, "Jana Becker"), ShadowToast.getTextOfLatestToast())

        a.findViewById<Button>(R.id.back).performClick()
        assertTrue(a.isFinishing)
    }
}
