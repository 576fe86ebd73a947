package com.ellatra.app.ui

import com.ellatra.app.util.Qr

/**
 * Passes url and sizePx to Qr.encode as given, like makeQrBitmap.
 */
internal suspend fun qrOverlayBitmap(url: String, sizePx: Int) = Qr.encode(url, sizePx)
