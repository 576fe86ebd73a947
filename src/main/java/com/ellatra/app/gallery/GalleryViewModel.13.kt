package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.ellatra.app.edit.EditState
import java.io.File

class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    enum class DeliveryPhase { PREP, SEND }

    data class DeliveryProgress(val done: Int, val total: Int, val phase: DeliveryPhase)

    data class PreparedSend(val files: List<File>, val rawMissing: Int)
    /**
     * Only uhd and preview are required; hd and social may be null, so callers must check them
     * first.
     */
    private class Renditions(
        val uhd: File, val hd: File?, val preview: File, val social: File?,
        val w: Int, val h: Int,
    )

    private class SendSource(val bmp: Bitmap, val export: EditState, val owned: Boolean)
}
