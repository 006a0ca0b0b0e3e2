/*
 * Copies raw pixels to bytes, or builds a new filtered bitmap rotated or scaled by a Matrix.
 */
package com.briravel.extention

import android.graphics.Bitmap
import android.graphics.Matrix
import java.nio.ByteBuffer

fun Bitmap.convertToByteArray(): ByteArray {
    val byteCount = byteCount
    val buffer = ByteBuffer.allocate(byteCount)
    val array = ByteArray(byteCount)

    copyPixelsToBuffer(buffer)
    // copyPixelsToBuffer leaves the position at the end, so get would underflow without rewind.
    buffer.rewind()
    buffer.get(array)

    return array
}

fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun Bitmap.resize(newWidth: Float, newHeight: Float): Bitmap {
    return Matrix().run {
        // Each factor is target over current size, so a width of 200 resized to 100 gives 0.5.
        postScale(newWidth / width, newHeight / height)
        Bitmap.createBitmap(this@resize, 0, 0, width, height, this, true)
    }
}
