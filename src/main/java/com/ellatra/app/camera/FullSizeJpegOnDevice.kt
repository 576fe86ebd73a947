package com.ellatra.app.camera

import android.mtp.MtpDevice

/**
 * JPEG a tamaño completo (full-size). Si la foto es JPEG con tamaño entre 1 B y 200 MB, la baja íntegra.
 * En otro caso, cae a la vista previa.
 */
internal suspend fun CameraLink.fullSizeJpegOnDevice(device: MtpDevice, photo: CapturedPhoto, onProgress: (Float) -> Unit): ByteArray? =
    if (photo.isJpeg && photo.sizeBytes in 1..200_000_000L) readObjectChunked(device, photo.handle, photo.sizeBytes, onProgress)
    else previewJpeg(device, photo)
