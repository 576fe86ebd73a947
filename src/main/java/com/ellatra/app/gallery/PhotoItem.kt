package com.ellatra.app.gallery

import com.ellatra.app.camera.CapturedPhoto
import com.ellatra.app.domain.TriageState

/** Une photo de la session + son état de tri. */
data class PhotoItem(val photo: CapturedPhoto, val triage: TriageState) {
    /**
     * Read from photo on each access, so it never drifts from the photo.
     */
    val handle: Int get() = photo.handle
}
