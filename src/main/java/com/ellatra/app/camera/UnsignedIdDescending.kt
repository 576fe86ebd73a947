package com.ellatra.app.camera

/**
 * Orden descendente por id sin signo: `toInt().toLong() and 0xFFFFFFFFL` trae el id a su valor unsigned.
 */
internal class UnsignedIdDescending : Comparator<Number> {
    /**
     * Example: id -1 maps to 4294967295, so it sorts ahead of 1.
     */
    override fun compare(a: Number, b: Number): Int =
        compareValues(b.toInt().toLong() and 0xFFFFFFFFL, a.toInt().toLong() and 0xFFFFFFFFL)
}
