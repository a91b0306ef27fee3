/*
 * Runs the check-in form: the driver picks a plate from the vehicles in Store, enters the odometer
 * reading, fills four photo slots from the camera, the gallery or generated test images, and
 * signs. A slot's file is kept in photos only once its thumbnail decodes, so validation treats an
 * unreadable image as missing. On submit, Draft.validate decides which field errors show. With no
 * errors, send builds the request and calls JMCApi.submit on a worker thread, and sent handles the
 * outcome on the main thread. Plate, photo paths, the pending camera file and clientId are saved
 * in onSaveInstanceState and restored in onCreate, so the draft survives recreation.
 */
package de.velranor.logistik.checkin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID

/** Check-in-Formular: Fahrzeug, Tacho, vier Fotos, Unterschrift. */
class MainActivity : AppCompatActivity() {

    private lateinit var store: Store
    private lateinit var signature: SignatureView
    /**
     * Tile views in slot order 0 to 3, the same order as LABELS, photos and the request codes.
     */
    private lateinit var tiles: List<View>
    private var plate: String? = null
    /**
     * One file per slot, null while the slot has no readable photo; send needs all four to be set.
     */
    private val photos = arrayOfNulls<File>(4)

    // The camera writes into this file; the request code is its slot.
    private var pending: File? = null

    // One id per draft, so that a retry is recognised by the server.
    private var clientId = UUID.randomUUID().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = Store(this)
        Ui.limitWidth(findViewById(R.id.card))
        signature = findViewById(R.id.signature)
        tiles = listOf(R.id.tile0, R.id.tile1, R.id.tile2, R.id.tile3).map { findViewById(it) }

        findViewById<Button>(R.id.settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.plate).setOnClickListener {
            // The picker gets the current plate so it can mark it, and its callback stores and
            // shows the new choice.
            VehiclePicker.show(this, store.vehicles, plate) { plate = it; showPlate() }
        }
        tiles.forEachIndexed { slot, tile ->
            tile.findViewById<TextView>(R.id.label).setText(LABELS[slot])
            tile.setOnClickListener { choose(slot) }
        }
        findViewById<Button>(R.id.clear).setOnClickListener { signature.clear() }
        findViewById<Button>(R.id.submit).setOnClickListener { submit() }

        // Restoring runs after the listeners are set. An empty path marks a slot that had no
        // photo, and each restored file is decoded again for its thumbnail.
        savedInstanceState?.let { s ->
            plate = s.getString("plate")
            s.getStringArray("photos")?.forEachIndexed { i, p -> if (p.isNotEmpty()) setPhoto(i, File(p)) }
            pending = s.getString("pending")?.let(::File)
            // Keeping the saved id means a send after recreation still counts as the same draft.
            clientId = s.getString("clientId") ?: clientId
        }
        showPlate()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so a driver changed in the settings screen shows on return.
        findViewById<TextView>(R.id.greeting).text = getString(R.string.greeting, store.driverName)
        // The health check runs off the main thread on each resume. A failed check shows the
        // notice, and a later successful one hides it again.
        Thread {
            val up = JMCApi(BuildConfig.BASE_URL, store.code.orEmpty()).health()
            runOnUiThread { findViewById<View>(R.id.notice).visibility = if (up) View.GONE else View.VISIBLE }
        }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("plate", plate)
        // Empty paths mark empty slots, which onCreate skips on restore.
        outState.putStringArray("photos", Array(4) { photos[it]?.path.orEmpty() })
        outState.putString("pending", pending?.path)
        outState.putString("clientId", clientId)
    }

    private fun showPlate() {
        findViewById<Button>(R.id.plate).text = plate.orEmpty()
    }

    /**
     * Offers camera, gallery or test photos for one slot, and the item index picks the branch. The
     * third item fills all four slots with generated images, not only the tapped one.
     */
    private fun choose(slot: Int) {
        val items = arrayOf(getString(R.string.retake), getString(R.string.from_gallery), getString(R.string.testphotos))
        AlertDialog.Builder(this)
            .setTitle(LABELS[slot])
            .setItems(items) { _, which ->
                when (which) {
                    0 -> camera(slot)
                    // Gallery requests use GALLERY plus the slot, 10 to 13, so they can't clash
                    // with the camera's 0 to 3.
                    1 -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY + slot)
                    else -> for (i in 0 until 4) setPhoto(i, Photos.synthetic(this, i, Draft.LABELS[i]))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The file is created first and given to the camera app as a FileProvider URI with write
     * permission. The result comes back in onActivityResult with the slot as its request code.
     */
    private fun camera(slot: Int) {
        val file = Photos.newFile(this, slot)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.files", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, slot)
            // Set only after the intent has started, so a missing camera app leaves any earlier
            // pending file as it was.
            pending = file
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results change nothing; a cancelled camera call even leaves pending
        // set.
        if (resultCode != Activity.RESULT_OK) return
        // Codes below GALLERY are camera slots. The camera has already written into pending, so
        // only the thumbnail is left to make.
        if (requestCode < GALLERY) {
            pending?.let { setPhoto(requestCode, it) }
            pending = null
            return
        }
        // A gallery result is copied into a new file owned by the app; request code 12, for
        // example, targets slot 2.
        val uri = data?.data ?: return
        val file = Photos.newFile(this, requestCode - GALLERY)
        // A failed copy is not reported here. Whatever the file then holds goes through setPhoto,
        // which leaves the slot empty if no thumbnail can be made.
        runCatching { contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } } }
        setPhoto(requestCode - GALLERY, file)
    }

    /** Shows the thumbnail; an image that can't be read leaves the tile empty. */
    private fun setPhoto(slot: Int, file: File?) {
        // A decoding exception counts the same as an unreadable image.
        val thumb = file?.let { runCatching { Photos.decodeScaled(it, THUMB_EDGE) }.getOrNull() }
        // The slot keeps the file only if a thumbnail was made, so validation counts an unreadable
        // file as a missing photo.
        photos[slot] = file.takeIf { thumb != null }
        tiles[slot].findViewById<ImageView>(R.id.thumb).setImageBitmap(thumb)
        tiles[slot].findViewById<View>(R.id.plus).visibility = if (thumb == null) View.VISIBLE else View.GONE
        // Passing null clears a tile without a message; only a file that fails to decode shows the
        // toast.
        if (file != null && thumb == null) Toast.makeText(this, R.string.photo_failed, Toast.LENGTH_LONG).show()
    }

    private fun submit() {
        val issues = Draft.validate(plate, findViewById<EditText>(R.id.km).text.toString(),
            photos.map { it != null }, signature.hasSignature)
        // Every field's error is set or cleared on each submit, so errors fixed since the last try
        // disappear.
        for (field in Draft.Field.values()) {
            val issue = issues.firstOrNull { it.field == field }
            showError(field, issue?.let {
                when (field) {
                    Draft.Field.PLATE -> getString(R.string.err_plate)
                    Draft.Field.KM -> getString(R.string.err_km)
                    // missingPhoto indexes LABELS, so a missing front photo (index 0) names the
                    // front slot.
                    Draft.Field.PHOTOS -> getString(R.string.err_photos, getString(LABELS[it.missingPhoto]))
                    Draft.Field.SIGNATURE -> getString(R.string.err_signature)
                }
            })
        }
        // With no issues the form is sent. Otherwise the view scrolls to the error text of the
        // first issue in the list that Draft.validate returned.
        val first = issues.firstOrNull() ?: return send()
        val view = findViewById<View>(ERRORS.getValue(first.field))
        val scroll = findViewById<ScrollView>(R.id.scroll)
        // Posted, so view.top is read on a later main-thread turn, after the error texts above
        // were set.
        scroll.post { scroll.smoothScrollTo(0, view.top) }
    }

    private fun send() {
        val button = findViewById<Button>(R.id.submit)
        // Disabled before the worker starts, so a second tap can't start a second upload; sent
        // turns it back on.
        button.isEnabled = false
        button.setText(R.string.preparing)
        // These !! throw unless the form passes validation. submit calls send only when there are
        // no issues, and the retry dialog calls it again with the form as it now stands.
        val plate = plate!!
        val km = Draft.parseKm(findViewById<EditText>(R.id.km).text.toString())!!
        val files = photos.map { it!! }
        val signature = signature.dataURL()
        // Everything the worker needs is read here on the main thread, including a copy of
        // clientId, so a retry sends the same id.
        val clientId = clientId
        Thread {
            val result = runCatching {
                // Encoding the photos to data URLs happens on the worker under the preparing
                // label; the button switches to sending just before the upload.
                val body = Draft.request(plate, km, signature, files.map(Photos::jpegDataUrl),
                    "${Build.MANUFACTURER} ${Build.MODEL}", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", clientId)
                runOnUiThread { button.setText(R.string.sending) }
                JMCApi(BuildConfig.BASE_URL, store.code.orEmpty()).submit(body)
            }
            // Every outcome, thrown exceptions included, goes back to the main thread, and it is
            // dropped if the activity was destroyed in the meantime.
            runOnUiThread { if (!isDestroyed) sent(result) }
        }.start()
    }

    private fun sent(result: Result<JMCApi.Result>) {
        val button = findViewById<Button>(R.id.submit)
        button.isEnabled = true
        button.setText(R.string.submit)
        // Exceptions other than Rejected and Unauthorized, such as an unreachable server, end in a
        // dialog whose retry button calls send again.
        when (val e = result.exceptionOrNull()) {
            null -> {
                // The new check-in's id and creation time go to the success screen, and then the
                // form is emptied.
                val r = result.getOrThrow()
                startActivity(Intent(this, SuccessActivity::class.java).putExtra("id", r.id).putExtra("created_at", r.createdAt))
                plate = null
                showPlate()
                findViewById<EditText>(R.id.km).text.clear()
                for (i in 0 until 4) setPhoto(i, null)
                signature.clear()
                // Only a successful send starts a new id; rejections and failures keep the old
                // one.
                clientId = UUID.randomUUID().toString()
            }
            is JMCApi.Rejected -> {
                val text = getString(R.string.server_rejected, e.message)
                // The server's field name is matched to Draft.Field ignoring case, so "plate"
                // marks the plate field. Unknown or missing names end in a toast.
                val field = Draft.Field.values().firstOrNull { it.name.equals(e.field, ignoreCase = true) }
                if (field != null) showError(field, text) else Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            }
            is JMCApi.Unauthorized -> {
                // The stored code is cleared, the code entry screen opens and this form closes.
                store.code = null
                startActivity(Intent(this, CodeActivity::class.java))
                finish()
            }
            else -> AlertDialog.Builder(this)
                .setMessage(getString(R.string.send_failed) + "\n" + (e.message ?: e.javaClass.simpleName))
                .setPositiveButton(R.string.retry) { _, _ -> send() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * A null text hides the error view; any other text shows it.
     */
    private fun showError(field: Draft.Field, text: String?) {
        findViewById<TextView>(ERRORS.getValue(field)).apply {
            this.text = text
            visibility = if (text == null) View.GONE else View.VISIBLE
        }
    }

    companion object {
        /**
         * Offset added to the slot for gallery request codes; it must stay above the highest
         * camera slot, 3.
         */
        private const val GALLERY = 10
        /**
         * Edge size passed to Photos.decodeScaled for the tile thumbnails.
         */
        private const val THUMB_EDGE = 400
        /**
         * String ids in slot order: front, back, left, right.
         */
        private val LABELS = listOf(R.string.front, R.string.back_side, R.string.left, R.string.right)
        /**
         * Maps each Draft.Field to its error text view, which is used both for the message and as
         * the scroll target. getValue needs every field to be present.
         */
        private val ERRORS = mapOf(Draft.Field.PLATE to R.id.plateError, Draft.Field.KM to R.id.kmError,
            Draft.Field.PHOTOS to R.id.photosError, Draft.Field.SIGNATURE to R.id.signatureError)
    }
}
