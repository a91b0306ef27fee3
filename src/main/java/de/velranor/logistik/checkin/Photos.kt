/*
 * Turns a photo file into a downscaled, upright JPEG and then a base64 data URL, and also creates
 * colored test images in the app cache. jpegDataUrl calls jpegBytes, which runs decodeScaled with
 * the ImageMath edge limit and compresses at the ImageMath quality. decodeScaled reads the bounds
 * first, decodes subsampled, scales to the exact target and applies EXIF mirroring and rotation
 * last. synthetic stores its output through newFile, so it lands in the folder that dir creates.
 */
package de.velranor.logistik.checkin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

/** Foto-Pipeline: per EXIF korrekt drehen, auf 1600 px, JPEG q80. */
object Photos {

    /**
     * mkdirs runs on every call, so callers get an existing folder even after the cache was
     * cleared.
     */
    fun dir(ctx: Context): File = File(ctx.cacheDir, "photos").apply { mkdirs() }

    /**
     * The random UUID keeps several files for the same slot from overwriting one another.
     */
    fun newFile(ctx: Context, slot: Int): File =
        File(dir(ctx), "p$slot-${UUID.randomUUID()}.jpg")

    /** Dekodiert auf ungefaehr die Zielgroesse (spart Speicher), verfeinert, korrigiert EXIF. */
    fun decodeScaled(file: File, maxEdge: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // A bounds-only decode returns no bitmap, so an unreadable file shows up only as
        // non-positive sizes; the check raises IOException before a full decode is tried.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw IOException("Bild kann nicht gelesen werden.")
        val opts = BitmapFactory.Options().apply {
            inSampleSize = ImageMath.sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
        }
        val decoded = BitmapFactory.decodeFile(file.path, opts)
            ?: throw IOException("Bild kann nicht gelesen werden.")

        val (tw, th) = ImageMath.targetSize(decoded.width, decoded.height, maxEdge)
        // Skipping createScaledBitmap when the sampled size already fits avoids an extra copy.
        val scaled = if (tw != decoded.width || th != decoded.height)
            Bitmap.createScaledBitmap(decoded, tw, th, true) else decoded

        // A missing or unreadable EXIF block counts as normal orientation instead of failing the
        // decode.
        val exif = runCatching {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val orientation = ImageMath.orientation(exif)
        if (orientation.rotate == 0 && !orientation.mirror) return scaled

        val m = Matrix()
        // The mirror goes into the matrix before the rotation, so flipping happens first.
        if (orientation.mirror) m.postScale(-1f, 1f)
        m.postRotate(orientation.rotate.toFloat())
        return Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, m, true)
    }

    fun jpegBytes(file: File): ByteArray {
        val out = ByteArrayOutputStream()
        decodeScaled(file, ImageMath.MAX_EDGE).compress(Bitmap.CompressFormat.JPEG, ImageMath.JPEG_QUALITY, out)
        return out.toByteArray()
    }

    /** Data-URL: data:image/jpeg;base64,... (ohne Zeilenumbrueche). */
    fun jpegDataUrl(file: File): String =
        "data:image/jpeg;base64," +
        Base64.encodeToString(jpegBytes(file), Base64.NO_WRAP)

    /** Testbilder: einfarbige Flaeche mit Beschriftung. */
    fun synthetic(ctx: Context, slot: Int, label: String): File {
        val bmp = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        val colors = listOf(Color.rgb(31, 58, 95), Color.rgb(224, 122, 31),
            Color.rgb(30, 123, 58), Color.rgb(102, 112, 125))
        // The modulo keeps any non-negative slot inside the four colors; slot 5 picks index 1.
        canvas.drawColor(colors[slot % colors.size])
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 260f; textAlign = android.graphics.Paint.Align.CENTER
        }
        canvas.drawText(label, 1000f, 800f, paint)
        val file = newFile(ctx, slot)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The tag is written after the JPEG exists, because saveAttributes rewrites that file.
        if (slot == 1) { // eine Kachel mit EXIF 6 versehen, damit die Drehung greift
            ExifInterface(file.path).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes()
            }
        }
        return file
    }
}
