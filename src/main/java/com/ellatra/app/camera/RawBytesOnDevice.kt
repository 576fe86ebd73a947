package com.ellatra.app.camera

import android.mtp.MtpDevice

/** Bytes del archivo RAW completo en cámara, con progreso. */
internal suspend fun CameraLink.rawBytesOnDevice(device: MtpDevice, photo: CapturedPhoto, size: Long, onProgress: (Float) -> Unit): ByteArray? =
    readObjectChunked(device, photo.handle, size, onProgress)
