package com.ellatra.app.camera

import android.mtp.MtpDevice
import com.ellatra.app.R
import kotlinx.coroutines.delay

/**
 * Recarga las fotos/tarjetas sin reabrir el dispositivo. Si no hay dispositivo, reintenta el ciclo
 * completo de conexión.
 */
internal suspend fun CameraLink.refreshFrom(device: MtpDevice?) {
    try {
        if (device == null) {
            if (findCamera() == null) _photos.value = emptyList()
            connect(); delay(350L)
        } else {
            log(context.getString(R.string.cam_reloading_card))
            val previous = _selectedCard.value
            loadCardsWithRetry(device)
            // The previous card is reloaded only if it still exists and reloading changed the
            // selection.
            if (previous != null && previous != _selectedCard.value && handlesByCard.containsKey(previous)) {
                loadCard(device, previous)
            }
        }
    } finally {
        // The flags are reset in finally, so a failed refresh never blocks the next one.
        refreshRunning = false
        _refreshing.value = false
    }
}
