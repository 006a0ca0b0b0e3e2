/*
 * Splits a byte stream holding two concatenated JPEGs into a color image and a depth map, and can
 * test whether such a split point exists. read checks the JPEG start bytes, then reads frame-sized
 * chunks, sending bytes to the color buffer until the end/start boundary pattern is matched and to
 * the depth buffer after it; the results go into the shared ImageData. depthExists runs the same
 * boundary search without storing anything. Both read from the stream they are given.
 */
package com.briravel.reader.apple

import android.util.Base64
import com.briravel.extention.toByteArray
import com.briravel.reader.ByteArrayOutputStreamExtended
import com.briravel.reader.Constants
import com.briravel.reader.ILightningReader
import com.briravel.reader.IReader
import com.briravel.reader.ImageData
import com.briravel.util.BinaryDataMatcher
import com.briravel.util.Profiler
import com.briravel.util.ProfilerMarkers
import java.io.IOException
import java.io.InputStream
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.text.Charsets

object ApplePhotoReader : IReader, ILightningReader {

  private val LOGGER = Logger.getLogger(ApplePhotoReader::class.java.simpleName)

  // JPEG end-of-image marker followed by the start of the next JPEG
  private val colorImageDataEndPattern = intArrayOf(0xff, 0xd9, 0xff, 0xd8, 0xff).toByteArray()

  @Throws(IOException::class)
  override fun read(inputStream: InputStream?, imageData: ImageData) {
    Profiler.start(ProfilerMarkers.iphoneReaderMarker)

    if(inputStream != null) {
      val colorImageMatcher = BinaryDataMatcher(Constants.jpgStartMagicBytes)
      val colorImageDataEndMatcher = BinaryDataMatcher(colorImageDataEndPattern)
      val colorImageByteStream = ByteArrayOutputStreamExtended()
      val depthMapByteStream = ByteArrayOutputStreamExtended()

      // When the stream supports marks, it is rewound to its last mark so parsing starts from the
      // marked position.
      if(inputStream.markSupported()) {
        inputStream.reset()
      }

      val dataBuffer = ByteArray(Constants.READ_FRAME_BYTES_COUNT)
      // Only a header-length prefix is read here, so the matcher sees just the leading bytes of
      // the stream.
      var readCount = inputStream.read(dataBuffer, 0, Constants.jpgStartMagicBytes.size)

      if (readCount == 2 || colorImageMatcher.match(dataBuffer) == -1) {
        return
      }

      // The header consumed above is written back into both buffers so each one starts with the
      // JPEG start bytes.
      colorImageByteStream.write(Constants.jpgStartMagicBytes)
      depthMapByteStream.write(Constants.jpgStartMagicBytes)

      var endOfColorDataReached = false

      do {
        readCount = inputStream.read(dataBuffer, 0, dataBuffer.size)

        if (readCount > 0) {

          // A short read is trimmed so the matcher and the writers do not see stale bytes left in
          // the buffer from an earlier chunk; full reads reuse the buffer without a copy.
          val readBytes = if(readCount < dataBuffer.size) dataBuffer.copyOf(readCount) else dataBuffer

          // Once the boundary is found the flag stays set, and every later chunk goes straight to
          // the depth buffer without being searched.
          if (!endOfColorDataReached) {
            val matchIndex = colorImageDataEndMatcher.match(readBytes)

            if (matchIndex != -1) {
              endOfColorDataReached = true

              // A match further into the chunk splits it: bytes before the match go to color, and
              // bytes after the match's first byte go to depth.
              if(matchIndex < 0 || 2 < matchIndex ) {
                colorImageByteStream.write(readBytes.copyOfRange(0, matchIndex))
                depthMapByteStream.write(readBytes.copyOfRange(matchIndex + 1, readBytes.size))
              } else {
                // A match at index 0 to 2 takes the dropLast path on the color buffer instead of
                // copying a prefix of this chunk.
                colorImageByteStream.dropLast(2 - matchIndex)
                depthMapByteStream.write(readBytes.copyOfRange(matchIndex + 1, readBytes.size))
              }
            } else {
              colorImageByteStream.write(readBytes)
            }
          } else {
            depthMapByteStream.write(readBytes)
          }
        }
      } while ((readCount != -1))

      // If no boundary was found, neither image is stored and imageData is left as it was.
      if (endOfColorDataReached) {
        val colorData = colorImageByteStream.toByteArray()
        imageData.colorImage.binaryData = colorData
        imageData.colorImage.mime = "image/jpeg"

        if (depthMapByteStream.size() > 0) {
          val depthMapData = depthMapByteStream.toByteArray()
          imageData.depthMap.apply {
            // The depth JPEG is stored as a single-line Base64 string, because NO_WRAP leaves out
            // line breaks.
            data = Base64.encode(depthMapData, Base64.NO_WRAP).toString(Charsets.UTF_8)
            mime = "image/jpeg"
            format = Constants.RANGE_LINEAR_FORMAT
          }
        }
      }

    }
    else {
      LOGGER.log(Level.SEVERE, "Input stream is null")
    }

    Profiler.end(ProfilerMarkers.iphoneReaderMarker)
  }

  @Throws(IOException::class)
  override fun depthExists(inputStream: InputStream?): Boolean {
    var depthExists = false
    if (inputStream != null) {
      val colorImageDataEndMatcher = BinaryDataMatcher(colorImageDataEndPattern)

      val dataBuffer = ByteArray(Constants.READ_FRAME_BYTES_COUNT)
      var readCount: Int
      do {
        readCount = inputStream.read(dataBuffer, 0, dataBuffer.size)

        if (readCount > 0) {
          val readBytes = if (readCount < dataBuffer.size) dataBuffer.copyOf(readCount) else dataBuffer
          val matchIndex = colorImageDataEndMatcher.match(readBytes)
          if (matchIndex != -1) {
            depthExists = true
            break
          }
        }
      } while ((readCount != -1))
    }

    return depthExists
  }
}
