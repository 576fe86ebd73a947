package com.ellatra.app.ui

// Default content type for grid items: none.
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every input, null included.
     */
    override fun invoke(item: Any?): Nothing? = null
}
