/*
 * Drives MainActivity and SuccessActivity under Robolectric against the local check-in server from
 * Helpers. Each test instance starts that server on PORT, and stop shuts it down after every test.
 * form saves a driver into Store before building the activity. The small helpers tap tiles,
 * dialogs and the signature pad as a user would, and fill produces a draft that passes validation.
 * Work the activity hands to background threads is awaited with waitFor, and what the server
 * stored is read from server.checkins.
 */
package de.velranor.logistik.checkin

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FormTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server with no stored
     * check-ins.
     */
    private val server = stub()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun stop() = server.stop()

    /**
     * The driver is saved first because the activity reads name, code and vehicles from Store
     * while it is created and resumed. The tests expect the default code to be accepted and "NOPE"
     * to be refused.
     */
    private fun form(code: String = "K7Q2M9"): MainActivity {
        Store(app).saveMe(code, JMCApi.Me("Jana Becker", "", "", listOf("HH JM 7", "HH JM 1042", "HH JM 305")))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Hidden views give null, so one assertion covers both the text and its visibility.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    private fun tile(a: Activity, slot: Int) = a.findViewById<View>(listOf(R.id.tile0, R.id.tile1, R.id.tile2, R.id.tile3)[slot])

    /**
     * A tile counts as filled when its thumbnail holds a bitmap; setPhoto puts null there for
     * empty slots.
     */
    private fun filled(a: Activity, slot: Int) =
        (tile(a, slot).findViewById<ImageView>(R.id.thumb).drawable as? BitmapDrawable)?.bitmap != null

    /** Taps a tile and picks one of its choices: 0 camera, 1 gallery, 2 test photos. */
    private fun choose(a: Activity, slot: Int, item: Int) {
        tile(a, slot).performClick()
        // The latest dialog is the one the tile click just opened, and its list positions are the
        // branches of MainActivity.choose.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(item)
    }

    private fun sign(view: SignatureView) {
        val t = SystemClock.uptimeMillis()
        // A single horizontal stroke at y 40, from x 10 to x 200, all with one timestamp, is
        // expected to be enough for hasSignature.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 40f, 0))
    }

    /**
     * Reads only the image header from the base64 part after the comma, and returns width to
     * height.
     */
    private fun bounds(dataUrl: String) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
    }.let { it.outWidth to it.outHeight }

    /**
     * Picks the plate through the search and its first match, and types "12.345", which the send
     * test expects stored as 12345. It then fills all four slots through slot 0's test-photo item
     * and draws one signature stroke.
     */
    private fun fill(a: MainActivity, plate: String = "HH JM 7") {
        a.findViewById<Button>(R.id.plate).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.search).setText(plate)
        shadowOf(dialog.findViewById<ListView>(R.id.list)).performItemClick(0)
        a.findViewById<EditText>(R.id.km).setText("12.345")
        choose(a, 0, 2)
        sign(a.findViewById(R.id.signature))
    }

    @Test
    fun greetingSettingsAndOfflineNotice() {
        // Stopped before the form starts, so the first health check fails and the offline notice
        // appears.
        server.stop()
        val a = form()
        assertEquals(a.getString(R.string.greeting, "Jana Becker"), text(a, R.id.greeting))
        // The health result arrives from a background thread, so the test waits for it.
        waitFor { text(a, R.id.notice) != null }
        assertEquals(a.getString(R.string.offline), text(a, R.id.notice))

        server.start(PORT)
        // Pausing and resuming runs a new health check, which should now hide the notice.
        controller.pause().resume()
        waitFor { text(a, R.id.notice) == null }
        a.findViewById<Button>(R.id.settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun vehiclePickerSearchesAndPicks() {
        val a = form()
        a.findViewById<Button>(R.id.plate).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        val search = dialog.findViewById<EditText>(R.id.search)
        val list = dialog.findViewById<ListView>(R.id.list)
        // The search "007" is expected to list the plate ending in 7 and nothing else.
        search.setText("007")
        assertEquals(listOf("HH JM 7"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // With no match, the empty text appears with the query in it.
        search.setText("99")
        val empty = dialog.findViewById<TextView>(R.id.empty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(a.getString(R.string.vehicle_no_match, "99"), empty.text.toString())
        assertEquals(0, list.adapter.count)
        search.setText("1042")
        // Picking a plate closes the dialog and shows it on the button.
        shadowOf(list).performItemClick(0)
        assertFalse(dialog.isShowing)
        assertEquals("HH JM 1042", a.findViewById<Button>(R.id.plate).text.toString())

        a.findViewById<Button>(R.id.plate).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // When reopened, the picker checks the current plate, which is position 1 in the saved
        // list.
        assertEquals(1, dialog.findViewById<ListView>(R.id.list).checkedItemPosition)

        // With no vehicles stored, the picker opens a plain message dialog instead. The activity's
        // Store has to see this write by the next click.
        Store(app).vehicles = emptyList()
        a.findViewById<Button>(R.id.plate).performClick()
        assertEquals(a.getString(R.string.vehicle_none),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun photosFromCameraGalleryAndTestPhotos() {
        val a = form()
        choose(a, 2, 0)
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The target file is rebuilt from the last segment of the output URI inside Photos.dir.
        val target = File(Photos.dir(a), camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // Plays the camera app's part by writing a generated image into the file it was given.
        Photos.synthetic(a, 2, "Links").copyTo(target, overwrite = true)
        // receiveResult answers with the intent's request code, so onActivityResult sees slot 2
        // and uses pending.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertTrue(filled(a, 2))
        assertFalse(filled(a, 0))

        choose(a, 3, 1)
        val gallery = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // The gallery result points at that same image, which is copied into a new file for slot
        // 3.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertTrue(filled(a, 3))

        // The test-photo item fills every slot, whichever tile was tapped.
        choose(a, 0, 2)
        assertTrue((0 until 4).all { filled(a, it) })
        // The pipeline: long edge 1600 px, EXIF 6 (slot 1) turned upright.
        val front = Photos.dir(a).listFiles()!!.first { it.name.startsWith("p0-") }
        val back = Photos.dir(a).listFiles()!!.first { it.name.startsWith("p1-") }
        assertEquals(1600 to 1200, bounds(Photos.jpegDataUrl(front)))
        assertEquals(1200 to 1600, bounds(Photos.jpegDataUrl(back)))
        // Mirror first, then rotate: EXIF 5 is a transpose, 7 a transverse.
        assertEquals(listOf(270, 90), listOf(5, 7).map { ImageMath.orientation(it).rotate })
    }

    @Test
    fun draftAndSignatureSurviveRecreateAndClear() {
        fill(form())
        // Recreation goes through onSaveInstanceState and onCreate; plate, photos and signature
        // are expected back.
        controller.recreate()
        val a = controller.get()
        assertEquals("HH JM 7", a.findViewById<Button>(R.id.plate).text.toString())
        assertTrue((0 until 4).all { filled(a, it) })
        val view = a.findViewById<SignatureView>(R.id.signature)
        assertTrue(view.hasSignature)
        // The signature is expected to export as a 600 by 200 PNG.
        assertEquals(600 to 200, bounds(view.dataURL()))
        assertTrue(view.dataURL().startsWith("data:image/png;base64,"))
        a.findViewById<Button>(R.id.clear).performClick()
        assertFalse(view.hasSignature)
    }

    @Test
    fun validationShowsEachError() {
        val a = form()
        a.findViewById<EditText>(R.id.km).setText("12a")
        // With an empty form and "12a" as the reading, all four errors appear in field order. The
        // photo error names the front slot as the first one missing.
        a.findViewById<Button>(R.id.submit).performClick()
        assertEquals(listOf(a.getString(R.string.err_plate), a.getString(R.string.err_km),
            a.getString(R.string.err_photos, a.getString(R.string.front)), a.getString(R.string.err_signature)),
            listOf(R.id.plateError, R.id.kmError, R.id.photosError, R.id.signatureError).map { text(a, it) })

        // A valid reading clears the km error on the next submit, while the plate error stays.
        a.findViewById<EditText>(R.id.km).setText("1.234")
        a.findViewById<Button>(R.id.submit).performClick()
        assertNull(text(a, R.id.kmError))
        assertEquals(a.getString(R.string.err_plate), text(a, R.id.plateError))
    }

    @Test
    fun sendOpensSuccessAndEmptiesTheForm() {
        val a = form()
        fill(a)
        a.findViewById<Button>(R.id.submit).performClick()
        // send disables the button before its worker starts.
        assertFalse(a.findViewById<Button>(R.id.submit).isEnabled)
        // The button is enabled again once sent has run on the main thread.
        waitFor { a.findViewById<Button>(R.id.submit).isEnabled }
        val success = shadowOf(a).nextStartedActivity
        assertEquals(SuccessActivity::class.java.name, success.component?.className)
        val stored = server.checkins.single()
        // The success screen gets the id and creation time the server stored.
        assertEquals(stored.getLong("id"), success.getLongExtra("id", 0))
        assertEquals(stored.getString("created_at"), success.getStringExtra("created_at"))
        // The dotted reading arrives on the server as 12345.
        assertEquals("HH JM 7" to 12345, stored.getString("plate") to stored.getInt("km"))
        assertEquals(4, stored.getJSONArray("photos").length())
        assertTrue(stored.getString("signature").startsWith("data:image/png;base64,"))
        // After success the plate, photos and signature are cleared.
        assertEquals("", a.findViewById<Button>(R.id.plate).text.toString())
        assertFalse(filled(a, 0))
        assertFalse(a.findViewById<SignatureView>(R.id.signature).hasSignature)
    }

    @Test
    fun refusedPlateShowsAtItsField() {
        val a = form()
        // Offers only a plate the test expects the server to refuse with field "plate", which sent
        // then shows under the plate field.
        Store(app).vehicles = listOf("HH ZZ 9")
        fill(a, "HH ZZ 9")
        a.findViewById<Button>(R.id.submit).performClick()
        waitFor { text(a, R.id.plateError) != null }
        assertTrue(text(a, R.id.plateError)!!.contains("HH ZZ 9"))
        // Nothing is stored for a refused plate.
        assertTrue(server.checkins.isEmpty())
    }

    @Test
    fun unknownCodeReturnsToCodeEntry() {
        // With a code the server refuses, sent clears the stored code and opens code entry.
        val a = form("NOPE")
        fill(a)
        a.findViewById<Button>(R.id.submit).performClick()
        waitFor { a.isFinishing }
        assertEquals(CodeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertNull(Store(app).code)
    }

    @Test
    fun failedSendRetriesTheSameDraft() {
        val a = form()
        fill(a)
        // With the server stopped, the send fails and ends in the retry dialog.
        server.stop()
        a.findViewById<Button>(R.id.submit).performClick()
        waitFor { a.findViewById<Button>(R.id.submit).isEnabled }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith(a.getString(R.string.send_failed)))
        server.start(PORT)
        // Retry calls send again with the same clientId, and exactly one check-in is stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // First the server receives the check-in, then sent turns the button back on.
        waitFor { server.checkins.isNotEmpty() }
        waitFor { a.findViewById<Button>(R.id.submit).isEnabled }
        assertEquals(SuccessActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(1, server.checkins.size)
    }

    @Test
    fun successShowsIdAndLocalTime() {
        val zone = TimeZone.getDefault()
        // The default zone is global to the JVM, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            fun detail(at: String) = Robolectric.buildActivity(SuccessActivity::class.java,
                Intent(app, SuccessActivity::class.java).putExtra("id", 42L).putExtra("created_at", at)).setup().get()
            // A UTC time of 08:30 is expected as 09:30 local time in the detail text.
            val a = detail("2026-12-18T08:30:00Z")
            assertEquals(a.getString(R.string.saved_detail, 42L, "18.12.2026 · 09:30 Uhr"), text(a, R.id.detail))
            // A created_at value that doesn't parse as a time is shown as it came.
            assertEquals(a.getString(R.string.saved_detail, 42L, "gestern"), text(detail("gestern"), R.id.detail))
            // The again button closes the success screen.
            a.findViewById<Button>(R.id.again).performClick()
            assertTrue(a.isFinishing)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
