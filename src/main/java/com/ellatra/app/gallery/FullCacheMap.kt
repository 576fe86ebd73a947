package com.ellatra.app.gallery

import android.graphics.Bitmap

/** Access-ordered LRU map that keeps at most three full-resolution bitmaps. */
class FullCacheMap : LinkedHashMap<Int, Bitmap>(0, 0.75f, true) {
    /**
     * Access order means reads count as use; inserting a fourth entry evicts the least recently
     * used.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>) = size > 3
}
