package com.ellatra.app.camera

import android.hardware.usb.UsbDeviceConnection
import android.mtp.MtpDevice
import com.ellatra.app.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Watchdog: si el intento no termina en 12 s, cierra device+conexión.
 */
internal suspend fun CameraLink.attemptWatchdog(
    attemptDone: Ref.BooleanRef, attempt: Int, device: MtpDevice, connection: UsbDeviceConnection,
) {
    delay(12_000L)
    // The device and connection are closed only if the attempt never marked itself done.
    if (!attemptDone.element) {
        // 2 = número de intentos de apertura
        log(context.getString(R.string.cam_watchdog, attempt, 2), LogLine.Level.WARN)
        // A separate runCatching for each close means a failing device close still closes the
        // connection.
        runCatching { device.close() }
        runCatching { connection.close() }
    }
}
