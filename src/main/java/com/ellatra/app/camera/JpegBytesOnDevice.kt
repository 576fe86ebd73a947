package com.ellatra.app.camera

import android.mtp.MtpDevice

/** Bytes del JPEG. */
internal suspend fun CameraLink.jpegBytesOnDevice(device: MtpDevice, photo: CapturedPhoto): ByteArray? = readJpeg(device, photo)
