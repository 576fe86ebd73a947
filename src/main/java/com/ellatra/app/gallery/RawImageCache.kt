package com.ellatra.app.gallery

import com.ellatra.app.edit.RawImage

/** Access-ordered LRU holding at most five decoded RAW images. */
internal class RawImageCache : LinkedHashMap<Int, RawImage>(0, 0.75f, true) {
    /**
     * Access order makes reads refresh recency; a sixth entry evicts the least recently used.
     */
    override fun removeEldestEntry(eldest: Map.Entry<Int, RawImage>): Boolean = size > 5
}
