/*
 * Fills the depth-map part of an ImageData from XMP properties in the Google depthmap namespace.
 * read extracts metadata from the stream with metadata-extractor and merges its XMP through
 * Utils.mergeXmpMeta. It then hands the result to readFromXmpMetaData, which copies each property
 * that is present onto the DepthMap, parsing the numeric ones to floats.
 */
package com.briravel.reader.google

import com.companyname.fb3d.xmp.metadata.DepthMap
import com.drew.imaging.ImageMetadataReader
import com.briravel.extention.getPropertySafe
import com.adobe.xmp.XMPException
import com.adobe.xmp.XMPMeta
import com.briravel.reader.IReader
import com.briravel.reader.ImageData
import com.briravel.util.Utils
import java.io.InputStream
import java.util.logging.Level
import java.util.logging.Logger
import org.apache.commons.lang3.math.NumberUtils

object GDepthReader : IReader {

    private val LOGGER = Logger.getLogger(GDepthReader::class.java.simpleName)

    private val NAMESPACE_URL = "http://ns.google.com/photos/1.0/depthmap/"
    private val PREFIX = "GDepth:"

    val PROPERTY_FORMAT = "Format"
    val PROPERTY_NEAR = "Near"
    val PROPERTY_FAR = "Far"
    val PROPERTY_MIME = "Mime"
    val PROPERTY_DATA = "Data"
    val PROPERTY_UNITS = "Units"
    val PROPERTY_MEASURE_TYPE = "MeasureType"
    val PROPERTY_CONFIDENCE_MIME = "ConfidenceMime"
    val PROPERTY_CONFIDENCE = "Confidence"
    val PROPERTY_MANUFACTURER = "Manufacturer"
    val PROPERTY_MODEL = "Model"
    val PROPERTY_SOFTWARE = "Software"
    val PROPERTY_IMAGE_WIDTH = "ImageWidth"
    val PROPERTY_IMAGE_HEIGHT = "ImageHeight"

    override fun read(inputStream: InputStream?, imageData: ImageData) {
        if (inputStream != null) {
            try {
                // Any failure while parsing, including a malformed image, is logged as a warning
                // and swallowed. The caller gets no exception, and depthMap keeps whatever values
                // it already had.
                ImageMetadataReader.readMetadata(inputStream)?.let {
                    readFromXmpMetaData(Utils.mergeXmpMeta(it), imageData.depthMap)
                }
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "Failed to read metadata.", e)
            }
        } else {
            LOGGER.log(Level.SEVERE, "Input stream is null")
        }
    }

    @Throws(XMPException::class)
    fun readFromXmpMetaData(xmpMeta: XMPMeta?, depthMap: DepthMap) {
        xmpMeta?.apply {
            getPropertySafe(NAMESPACE_URL, PROPERTY_FORMAT)?.let {
        depthMap.format = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_NEAR)?.let {
        // NumberUtils.toFloat returns 0.0f instead of throwing when the text is not a number. For
        // example, "1.5" becomes 1.5f but "abc" becomes 0.0f, so a zero Near can mean the value
        // was unparsable.
        depthMap.near = NumberUtils.toFloat(it.value)
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_FAR)?.let {
        depthMap.far = NumberUtils.toFloat(it.value)
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_MIME)?.let {
        depthMap.mime = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_DATA)?.let {
        // Data is copied as the raw XMP string, without any decoding.
        depthMap.data = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_UNITS)?.let {
        depthMap.units = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_MEASURE_TYPE)?.let {
        depthMap.measureType = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_CONFIDENCE_MIME)?.let {
        depthMap.confidenceMime = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_CONFIDENCE)?.let {
        depthMap.confidence = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_MANUFACTURER)?.let {
        depthMap.manufacturer = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_MODEL)?.let {
        depthMap.model = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_SOFTWARE)?.let {
        depthMap.software = it.value
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_IMAGE_WIDTH)?.let {
        // Width and height are parsed as floats in the same way as Near and Far, so text that is
        // not a number also becomes 0.0f.
        depthMap.imageWidth = NumberUtils.toFloat(it.value)
      }

            getPropertySafe(NAMESPACE_URL, PROPERTY_IMAGE_HEIGHT)?.let {
        depthMap.imageHeight = NumberUtils.toFloat(it.value)
      }
    }
  }
}
