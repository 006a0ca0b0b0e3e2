/*
 * Fills the color image's Mime and Data from XMP properties in the Google image namespace,
 * following the same parse, merge and copy path as the other Google readers. read logs and
 * swallows any metadata error, and readFromXmpMetaData copies only the properties that exist,
 * leaving the others as they were.
 */
package com.briravel.reader.google

import com.adobe.xmp.XMPException
import com.adobe.xmp.XMPMeta
import com.drew.imaging.ImageMetadataReader
import com.briravel.extention.getPropertySafe
import com.briravel.reader.IReader
import com.briravel.reader.ImageData
import com.briravel.reader.metadata.ColorImage
import com.briravel.util.Utils
import java.io.InputStream
import java.util.logging.Level
import java.util.logging.Logger

object GImageReader : IReader {

  private val LOGGER = Logger.getLogger(GImageReader::class.java.simpleName)

  private val NAMESPACE_URL = "http://ns.google.com/photos/1.0/image/"
  private val PREFIX = "GImage:"

  val PROPERTY_MIME = "Mime"
  val PROPERTY_DATA = "Data"

  override fun read(inputStream: InputStream?, imageData: ImageData) {
    if (inputStream != null) {
      try {
        ImageMetadataReader.readMetadata(inputStream)?.let {
          readFromXmpMetaData(Utils.mergeXmpMeta(it), imageData.colorImage)
        }
      } catch (e: Exception) {
        LOGGER.log(Level.WARNING, "Failed to read metadata.", e)
      }
    } else {
      LOGGER.log(Level.SEVERE, "Input stream is null")
    }
  }

  @Throws(XMPException::class)
  fun readFromXmpMetaData(xmpMeta: XMPMeta?, colorImage: ColorImage) {
    xmpMeta?.apply {

      getPropertySafe(NAMESPACE_URL, PROPERTY_MIME)?.let {
        colorImage.mime = it.value
      }

      // Data is stored as the XMP string on colorImage.data, not on binaryData, which the Apple
      // reader fills.
      getPropertySafe(NAMESPACE_URL, PROPERTY_DATA)?.let {
        colorImage.data = it.value
      }

    }
  }
}
