package de.velranor.logistik.checkin

/** Reine Bildgroessen-/Orientierungslogik (unit-testbar). */
object ImageMath {

    const val MAX_EDGE = 1600
    const val JPEG_QUALITY = 80

    /** Groesste 2er-Potenz als Decode-SampleSize, bei der die laengste Seite noch >= maxEdge bleibt. */
    fun sampleSize(width: Int, height: Int, maxEdge: Int = MAX_EDGE): Int {
        val longEdge = maxOf(width, height)
        var size = 1
        // Halving stops before the long edge drops below maxEdge. With 4000x3000 and 1600,
        // 4000/2=2000 keeps going but 4000/4=1000 stops, giving 2.
        while (longEdge / (size * 2) >= maxEdge) size *= 2
        return size
    }

    /** Ziel-Groesse im Seitenverhaeltnis, Laengstseite = maxEdge; nie hochskalieren. */
    fun targetSize(width: Int, height: Int, maxEdge: Int = MAX_EDGE): Pair<Int, Int> {
        val longEdge = maxOf(width, height)
        if (longEdge <= maxEdge) return width to height
        // 2000x1500 with maxEdge 1600 gives ratio 0.8, so 1600x1200. maxOf(1) keeps very thin
        // images from reaching 0.
        val ratio = maxEdge.toDouble() / longEdge.toDouble()
        return maxOf(1, Math.round(width * ratio).toInt()) to maxOf(1, Math.round(height * ratio).toInt())
    }

    /**
     * Mirroring comes before rotation, matching the Matrix order in Photos.
     */
    data class Orientation(val rotate: Int, val mirror: Boolean) // Grad im UZS; mirror = vorher horizontal spiegeln

    /** EXIF-Orientationswert -> noetige Drehung/Spiegelung (Wert 6 z.B. = 90 Grad drehen). */
    fun orientation(exif: Int): Orientation = when (exif) {
        2 -> Orientation(0, true)
        3 -> Orientation(180, false)
        4 -> Orientation(180, true)
        5 -> Orientation(270, true)
        6 -> Orientation(90, false)
        7 -> Orientation(90, true)
        8 -> Orientation(270, false)
        else -> Orientation(0, false)
    }

    fun rotationDegrees(exif: Int): Int = orientation(exif).rotate
}
