/*
 * Keeps the low 8 bits of each int, so 256 becomes 0 and 255 becomes -1.
 */
package com.briravel.extention

fun IntArray.toByteArray(): ByteArray {
    val array = ByteArray(size)
    forEachIndexed { index, i ->
        array[index] = (i and 0xFF).toByte()
    }
    return array
}
