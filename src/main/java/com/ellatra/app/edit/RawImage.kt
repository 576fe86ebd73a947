package com.ellatra.app.edit

/** Linear RGBA image stored as packed 16-bit half-float values. */
class RawImage(val width: Int, val height: Int, val halfRGBA: ShortArray)
