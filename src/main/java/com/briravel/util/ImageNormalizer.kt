/*
 * Normalizes an ImageData in place. Its color image is decoded from raw bytes, or from Base64 when
 * there are none, then scaled by resize, recompressed as PNG or JPEG by mime type, and stored back
 * as Base64 with its new width and height. For Apple images the depth map colors are also
 * inverted. The pass is timed under the image-normalizer marker, and end is reached even when
 * imageData is null.
 */
package com.briravel.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.briravel.Constants
import com.briravel.extention.rotate
import com.briravel.extention.resize as resizeBitmap
import com.briravel.reader.ImageData
import com.briravel.reader.ImageDataReader
import java.io.ByteArrayOutputStream

object ImageNormalizer {

    fun normalize(imageData: ImageData?, lines: Float) {
        Profiler.start(ProfilerMarkers.imageNormalizerMarker)
        imageData?.let { processedImageData ->
            processedImageData.run {
                if (this.colorImage.binaryData != null) {
                    val bm = BitmapFactory.decodeByteArray(
                        this.colorImage.binaryData,
                        0,
                        this.colorImage.binaryData!!.size
                    )
                    // A failed decode leaves colorImage unchanged.
                    if (bm != null) {
                        // This must run before imageHeight is overwritten below, because it
                        // compares the height from metadata with the decoded bitmap.
                        identifyOrientation(processedImageData, bm)
                        val scaledBm: Bitmap = resize(bm, lines)
                        this.colorImage.imageHeight = scaledBm.height.toFloat()
                        this.colorImage.imageWidth = scaledBm.width.toFloat()
                        val baos = ByteArrayOutputStream()
                        scaledBm.compress(
                            getCompressFormatByMimeType(this.colorImage.mime),
                            Constants.IMAGE_QUALITY,
                            baos
                        )
                        val compressedBm: ByteArray = baos.toByteArray()
                        this.colorImage.data =
                            String(Base64.encode(compressedBm, Base64.NO_WRAP))
                        // Only 2D images keep the recompressed bytes; for the others binaryData is
                        // cleared and the Base64 string is the only copy.
                        if (is2D) {
                            this.colorImage.binaryData = compressedBm
                        } else {
                            this.colorImage.binaryData = null
                        }
                    }
                } else if (this.colorImage.data != null) {
                    // only base64 data in colorImage.data and no binary data
                    val bm = decodeFromBase64(this.colorImage.data!!)
                    // Unlike the binary branch, no orientation check runs here.
                    val scaledBm: Bitmap = resize(bm, lines)
                    this.colorImage.imageHeight = scaledBm.height.toFloat()
                    this.colorImage.imageWidth = scaledBm.width.toFloat()
                    val b64Data = encodeToBase64(
                        scaledBm,
                        getCompressFormatByMimeType(this.colorImage.mime),
                        Constants.IMAGE_QUALITY
                    )
                    this.colorImage.data = b64Data
                }
                // make is lowercased before the comparison, so this matches only if
                // ImageDataReader.Make.APPLE is itself lowercase.
                if (this.make?.lowercase() == ImageDataReader.Make.APPLE && this.depthMap.data != null) {
                    // For apple photos invert the depth map image
                    invertDepthMapPixels(this)
                }
            }
        }
        Profiler.end(ProfilerMarkers.imageNormalizerMarker)
    }

    private fun invertDepthMapPixels(imageData: ImageData) {
        val depthImage = decodeFromBase64(imageData.depthMap.data!!)
        // BitmapFactory returns immutable bitmaps by default and setPixel throws on them, so a
        // mutable ARGB_8888 copy is edited instead.
        val depthBm = depthImage.copy(Bitmap.Config.ARGB_8888, true)
        for (i in 0..<depthBm.width) {
            for (j in 0..<depthBm.height) {
                // XOR with 0x00FFFFFF inverts red, green and blue and keeps alpha, e.g. 0xFF102030
                // becomes 0xFFEFDFCF.
                depthBm.setPixel(i, j, depthBm.getPixel(i, j) xor 0x00FFFFFF)
            }
        }
        imageData.depthMap.data =
            encodeToBase64(depthBm, getCompressFormatByMimeType(imageData.depthMap.mime), Constants.IPHONE_DEPTH_QUALITY)
    }

    /**
     * Orientation from the metadata may be wrong, so it is double-checked
     * against the decoded bitmap.
     */
    private fun identifyOrientation(imageData: ImageData, bm: Bitmap) {
        // Applies only to non-2D images whose orientation is known and equal to 0; any other value
        // is kept.
        if (!imageData.is2D) {
            imageData.orientation?.let { orientation ->
                if (orientation == 0 && imageData.colorImage.imageHeight > bm.height) {
                    // if height of bitmap is less then height in metadata -> bitmap has wrong ori.
                    imageData.orientation = 6 // set orientation to 6
                }
            }
        }
    }

    /**
     * Rotation comes before resize, so the longer side is measured on the rotated bitmap; a zero
     * angle skips rotation.
     */
    fun scaleAndRotateImage(
        bitmapToScale: Bitmap,
        lines: Float,
        rotationDegree: Float
    ): Bitmap {
        var scaledBitmap = bitmapToScale
        if (rotationDegree != 0f) {
            scaledBitmap = bitmapToScale.rotate(rotationDegree)
        }
        return resize(scaledBitmap, lines)
    }

    fun resize(bitmap: Bitmap, lines: Float): Bitmap {
        val initialHeight = bitmap.height.toFloat()
        val initialWidth = bitmap.width.toFloat()
        val ratio = initialWidth / initialHeight
        var calculatedWidth: Float = initialWidth
        var calculatedHeight: Float = initialHeight
        if (ratio > 1) {
            calculatedWidth = initialWidth
            calculatedWidth /= Math.round(initialWidth / lines)
            if (initialWidth > calculatedWidth) {
                calculatedHeight = calculatedWidth / ratio
            } else {
                calculatedWidth = initialWidth
            }
        } else {
            calculatedHeight = initialHeight
            calculatedHeight /= Math.round(initialHeight / lines)
            if (initialHeight > calculatedHeight) {
                calculatedWidth = calculatedHeight * ratio
            } else {
                calculatedHeight = initialHeight
            }
        }
        return bitmap.resizeBitmap(calculatedWidth, calculatedHeight)
    }

    private fun decodeFromBase64(base64EncodedData: String): Bitmap {
        val decodedString: ByteArray =
            Base64.decode(base64EncodedData, Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    private fun encodeToBase64(
        image: Bitmap,
        compressFormat: Bitmap.CompressFormat,
        quality: Int
    ): String {
        val byteArrayOS = ByteArrayOutputStream()
        image.compress(compressFormat, quality, byteArrayOS)
        return String(Base64.encode(byteArrayOS.toByteArray(), Base64.NO_WRAP))
    }

    /**
     * Only an exact, case-sensitive "image/png" selects PNG; null or any other mime type falls
     * back to JPEG.
     */
    private fun getCompressFormatByMimeType(mime: String?): Bitmap.CompressFormat {
        return if (mime != null && "image/png".contentEquals(mime)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    }
}
