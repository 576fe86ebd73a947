/*
 * Binds a fixed index to onOpen, giving a no-argument click callback.
 */
package com.ellatra.app.ui

internal class PhotoListOpen(
    private val onOpen: (Int) -> Unit,
    private val index: Int,
) : (() -> Unit) {
    override fun invoke(): Unit = this.onOpen(this.index)
}
