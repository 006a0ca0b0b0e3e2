/*
 * Fills the focus settings of an ImageData from XMP properties in the Google focus namespace. read
 * parses the stream's metadata, merges the XMP and passes it to readFromXmpMetaData. Any exception
 * along that path is logged as a warning instead of being passed on.
 */
package com.briravel.reader.google

import com.adobe.xmp.XMPException
import com.adobe.xmp.XMPMeta
import com.drew.imaging.ImageMetadataReader
import com.briravel.extention.getPropertySafe
import com.briravel.reader.IReader
import com.briravel.reader.ImageData
import com.briravel.reader.metadata.Focus
import com.briravel.util.Utils
import java.io.InputStream
import java.util.logging.Level
import java.util.logging.Logger
import org.apache.commons.lang3.math.NumberUtils

object GFocusReader : IReader {

    private val LOGGER = Logger.getLogger(GFocusReader::class.java.simpleName)

    private val NAMESPACE_URL = "http://ns.google.com/photos/1.0/focus/"
    private val PREFIX = "GFocus:"

    private val PROPERTY_BLUR_AT_INFINITY = "BlurAtInfinity"
    private val PROPERTY_FOCAL_DISTANCE = "FocalDistance"
    private val PROPERTY_FOCAL_POINT = "FocalPoint"
    private val PROPERTY_FOCAL_POINT_X = "FocalPointX"
    private val PROPERTY_FOCAL_POINT_Y = "FocalPointY"

    override fun read(inputStream: InputStream?, imageData: ImageData) {
        if (inputStream != null) {
            try {
                ImageMetadataReader.readMetadata(inputStream)?.let {
                    readFromXmpMetaData(Utils.mergeXmpMeta(it), imageData.focus)
                }
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "Failed to read metadata.", e)
            }
        } else {
            LOGGER.log(Level.SEVERE, "Input stream is null")
        }
    }

    @Throws(XMPException::class)
    fun readFromXmpMetaData(xmpMeta: XMPMeta?, focus: Focus) {
        xmpMeta?.apply {
            getPropertySafe(NAMESPACE_URL, PROPERTY_BLUR_AT_INFINITY)?.let {
        focus.blurAtInfinity = NumberUtils.toFloat(it.value)
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_FOCAL_DISTANCE)?.let {
        focus.focalDistance = NumberUtils.toFloat(it.value)
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_FOCAL_POINT)?.let {
        // FocalPoint is read as a single float, alongside the separate X and Y coordinates below.
        focus.focalPoint = NumberUtils.toFloat(it.value)
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_FOCAL_POINT_X)?.let {
        focus.focalPointX = NumberUtils.toFloat(it.value)
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_FOCAL_POINT_Y)?.let {
        focus.focalPointY = NumberUtils.toFloat(it.value)
      }
    }
  }
}
