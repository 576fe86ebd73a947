/*
 * Decodes an image file at full size through ImportCache, possibly returning null.
 */
package com.ellatra.app.gallery

import android.graphics.Bitmap

import com.ellatra.app.util.ImportCache

import java.io.File

internal fun decodeFullBitmap(f: File): Bitmap? =
    ImportCache.decode(f)
