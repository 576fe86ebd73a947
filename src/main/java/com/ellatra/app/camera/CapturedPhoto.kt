package com.ellatra.app.camera

import android.graphics.Bitmap

/**
 * A captured photo as the host knows it: the PTP object handle plus its thumbnail.
 */
data class CapturedPhoto(
    val handle: Int,
    val name: String,
    val sizeBytes: Long,
    val formatCode: Int,
    val capturedAt: Long,
    val thumbnail: Bitmap?,
    val thumbLatencyMs: Long,
    val live: Boolean,
    val orientation: Int = 0,
    val cameraRating: Int = 0,
) {
    companion object {
        // PTP object format codes.
        const val FORMAT_EXIF_JPEG = 0x3801   // 14337
        const val FORMAT_JFIF = 0x3808        // 14344
        const val FORMAT_TIFF = 0x380D        // 14349
        const val FORMAT_TIFF_EP = 0x3802     // 14338
        const val FORMAT_CANON_CRW = 0xB101   // 45313 Canon CRW
        const val FORMAT_CANON_CR2 = 0xB103   // 45315 Canon CR2
        const val FORMAT_CANON_CR3 = 0xB108   // 45320 Canon CR3

        val RAW_EXTENSIONS = setOf("cr2", "cr3", "crw", "arw", "dng", "nef", "nrw", "raf", "rw2", "orf")
        // Object formats that are video/audio — NOT photos.
        val VIDEO_FORMATS = setOf(
            0x300A, 0x300B,
            0xB981, 0xB982,
            0xB984,
        )
        val VIDEO_EXTENSIONS = setOf("mp4", "mov", "avi", "mts", "m2ts", "mpg", "mpeg")
    }

    /**
     * Empty when the name has no dot, so only the format code decides; "IMG_1.CR2" gives "cr2".
     */
    private val ext: String get() = name.substringAfterLast('.', "").lowercase()

    /** JPEG vs RAW from the PTP format code, falling back to the extension. */
    val isJpeg: Boolean
        get() = formatCode == FORMAT_EXIF_JPEG || formatCode == FORMAT_JFIF ||
                ext == "jpg" || ext == "jpeg"

    val isRaw: Boolean
        get() = formatCode == FORMAT_CANON_CRW || formatCode == FORMAT_CANON_CR2 ||
                formatCode == FORMAT_CANON_CR3 || ext in RAW_EXTENSIONS

    val formatLabel: String
        get() = when {
            // Order matters: a JPEG format code or extension wins over a RAW one, so a photo with
            // both flags true is labelled JPEG.
            isJpeg -> "JPEG"
            isRaw -> "RAW"
            ext == "hif" || ext == "heif" || ext == "heic" -> "HEIF"
            // Reached only when not JPEG, RAW or HEIF, so a .dng with a TIFF code labels RAW.
            // Other codes print as hex, e.g. 0x300B gives "0x300B".
            formatCode == FORMAT_TIFF || formatCode == FORMAT_TIFF_EP -> "TIFF"
            else -> "0x%04X".format(formatCode)
        }
}
