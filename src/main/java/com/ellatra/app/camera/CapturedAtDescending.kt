package com.ellatra.app.camera

/** Orden descendente por fecha de captura: la foto más reciente primero. */
internal class CapturedAtDescending : Comparator<CapturedPhoto> {
    /**
     * Arguments are swapped (b before a), so newer capturedAt sorts first.
     */
    override fun compare(a: CapturedPhoto, b: CapturedPhoto): Int = compareValues(b.capturedAt, a.capturedAt)
}
