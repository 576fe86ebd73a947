/*
 * Hands RAW bytes to RawDecoder, bounded by a maximum long-edge size.
 */
package com.ellatra.app.gallery

import com.ellatra.app.edit.RawDecoder
import com.ellatra.app.edit.RawImage

private fun decodeRawImage(bytes: ByteArray, maxLongEdge: Int): RawImage? = RawDecoder.decode(bytes, maxLongEdge)
