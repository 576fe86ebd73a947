/*
 * Maps a grid index to the content type of the item there.
 */
package com.ellatra.app.ui

class ItemsContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
