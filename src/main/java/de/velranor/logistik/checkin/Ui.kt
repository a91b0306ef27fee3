package de.velranor.logistik.checkin

import android.view.View

object Ui {
    /**
     * Begrenzt die Breite einer Ansicht auf maxDp, wenn der Bildschirm breiter ist.
     */
    fun limitWidth(v: View, maxDp: Int = 760) {
        // E.g. 760 dp at density 2.0 gives 1520 px.
        val max = (maxDp * v.resources.displayMetrics.density).toInt()
        if (v.resources.displayMetrics.widthPixels > max) {
            v.layoutParams.width = max
            v.layoutParams = v.layoutParams
        }
    }
}
