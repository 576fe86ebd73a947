package com.ellatra.app.camera

private const val TAG = "EllaTra"
private const val ACTION_USB_PERMISSION = "com.ellatra.app.USB_PERMISSION"
private const val PAGE_SIZE = 40
/**
 * The attempt count and the 12 s watchdog are repeated as literals in attemptWatchdog. Change them
 * together.
 */
private const val OPEN_ATTEMPTS = 2
// Si un intento de apertura tarda más de esto, se cierran el device y la conexión desde fuera.
private const val ATTEMPT_WATCHDOG_MS = 12_000L
// Pausa entre soltar y reabrir el device.
private const val RECYCLE_DELAY_MS = 2_500L
private const val SETTLE_MS = 1_000L
// Margen máximo para que los storages aparezcan tras detectar la cámara.
private const val STORAGE_WAIT_MS = 9_000L
