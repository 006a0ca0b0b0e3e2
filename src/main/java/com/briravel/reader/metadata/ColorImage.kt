/*
 * Mutable holder for one image's MIME type, payload and pixel dimensions.
 */
package com.briravel.reader.metadata

class ColorImage {
    var mime: String? = null

    var data: String? = null

    var binaryData: ByteArray? = null

    var imageWidth: Float = 0F

    var imageHeight: Float = 0F
}
