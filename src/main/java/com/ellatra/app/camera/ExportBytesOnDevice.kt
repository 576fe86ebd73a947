package com.ellatra.app.camera

import android.mtp.MtpDevice

/** Bytes de exportación (JPEG). */
internal suspend fun CameraLink.exportBytesOnDevice(device: MtpDevice, photo: CapturedPhoto): ByteArray? = readJpeg(device, photo)
