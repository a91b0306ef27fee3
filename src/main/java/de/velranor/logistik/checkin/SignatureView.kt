/*
 * Collects finger strokes as lists of points scaled to the view size, draws them over a dashed
 * guide line, and exports them as a PNG data URL. Touch events append points to the last stroke.
 * onDraw and dataURL both build one Path from the same point lists, each scaled to its own size.
 * The save and restore pair flattens and rebuilds those lists so the drawing survives recreation.
 */
package de.velranor.logistik.checkin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Einfacher Unterschriften-Pad.
 *
 * Die Striche bleiben über Konfigurationswechsel erhalten: sie werden in
 * onSaveInstanceState gesichert und in onRestoreInstanceState wieder aufgebaut.
 */
class SignatureView(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    /**
     * Called when a stroke ends (finger up or cancel) and on clear, not for each move.
     */
    var onChanged: (() -> Unit)? = null

    // Striche als normalisierte Koordinaten (0..1) → robust gegen Größenänderung/Rotation.
    private val strokes = mutableListOf<MutableList<FloatArray>>()

    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x1F, 0x3A, 0x5F)
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xCB, 0xD5, 0xE3)
        style = Paint.Style.STROKE
        strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(12f, 12f), 0f)
    }

    /**
     * Needs a stroke with at least two points, so a single tap without movement does not count as
     * a signature.
     */
    val hasSignature: Boolean get() = strokes.any { it.size > 1 }

    /**
     * The framework saves view state only for views that have an id.
     */
    init {
        // Zustand über Konfigurationswechsel sichern.
        isSaveEnabled = true
    }

    fun clear() {
        strokes.clear()
        invalidate()
        onChanged?.invoke()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Dividing by the current size stores each position as a fraction. For example, x = 150 on
        // a 600 px wide view becomes 0.25 and is drawn at 150 px in the 600 px export.
        val nx = e.x / width
        val ny = e.y / height
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)    // ScrollView nicht wegfummeln lassen
                // Each down starts a new stroke. A move with no stroke yet is ignored because
                // lastOrNull returns null.
                strokes.add(mutableListOf(floatArrayOf(nx, ny)))
            }
            MotionEvent.ACTION_MOVE -> {
                strokes.lastOrNull()?.add(floatArrayOf(nx, ny))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                onChanged?.invoke()
            }
            else -> return false
        }
        // Each handled event redraws. Unhandled actions have already returned false and leave the
        // view as it is.
        invalidate()
        return true
    }

    private fun path(w: Float, h: Float): Path {
        val p = Path()
        for (s in strokes) {
            s.forEachIndexed { i, f ->
                val x = f[0] * w; val y = f[1] * h
                // The first point of each stroke moves the pen without drawing, so separate
                // strokes are not joined.
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
        }
        return p
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.WHITE)                       // PNG-Hintergrund weiß
        // The guide line sits at 78 % of the height and spans 8 % to 92 % of the width. It is not
        // drawn into the exported PNG.
        val y = height * 0.78f
        c.drawLine(width * 0.08f, y, width * 0.92f, y, guide)
        c.drawPath(path(width.toFloat(), height.toFloat()), ink)
    }

    /** Unterschrift als PNG (600×200) in einer data:-URL. */
    fun dataURL(): String {
        val w = 600; val h = 200
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        // A copy of ink with a 3 px width is used, so the on-screen paint is left unchanged.
        c.drawPath(path(w.toFloat(), h.toFloat()), Paint(ink).apply { strokeWidth = 3f })
        val out = java.io.ByteArrayOutputStream()
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }

    // Jeder Strich wird flach als x,y-Paare gesichert.
    override fun onSaveInstanceState(): android.os.Parcelable? = android.os.Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putInt("n", strokes.size)
        // Index k maps to point k / 2 and coordinate k % 2, so a three-point stroke becomes x0,
        // y0, x1, y1, x2, y2.
        strokes.forEachIndexed { i, s -> putFloatArray("s$i", FloatArray(s.size * 2) { k -> s[k / 2][k % 2] }) }
    }

    override fun onRestoreInstanceState(state: android.os.Parcelable?) {
        // Any state other than the Bundle written above goes straight to the superclass.
        if (state !is android.os.Bundle) { super.onRestoreInstanceState(state); return }
        super.onRestoreInstanceState(state.getParcelable("super"))
        strokes.clear()
        val n = state.getInt("n")
        for (i in 0 until n) {
            // A missing entry skips that stroke instead of failing.
            val flat = state.getFloatArray("s$i") ?: continue
            // Halving the length gives the point count, reversing the flattening.
            strokes.add(MutableList(flat.size / 2) { j -> floatArrayOf(flat[j * 2], flat[j * 2 + 1]) })
        }
        invalidate()
    }
}
