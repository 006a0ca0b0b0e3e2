/*
 * Copies the whole stream into memory as the color image, marked as JPEG, and sets the depth
 * format to inverse range. A null stream leaves imageData untouched.
 */
package com.briravel.reader

import com.briravel.reader.Constants.RANGE_INVERSE_FORMAT
import com.briravel.reader.Constants.READ_FRAME_BYTES_COUNT
import java.io.InputStream

/** Reads the whole stream as a JPEG color image. **/
object FullImageReader: IReader {
  override fun read(inputStream: InputStream?, imageData: ImageData) {
    inputStream?.run {
      // Rewinds to the caller's mark, if the stream supports one, so earlier reads don't cut off
      // the start.
      if (markSupported()) reset()
      val buffer = ByteArray(READ_FRAME_BYTES_COUNT)
      val colorStream = ByteArrayOutputStreamExtended()
      var readCount: Int
      do {
        readCount = read(buffer, 0, READ_FRAME_BYTES_COUNT)
        if (readCount > 0) {
          // A short read copies only the filled bytes, so stale data from the tail of the buffer
          // is never appended. For example, 1000 bytes read gives copyOf(1000). A read of 0 keeps
          // looping, and only -1 ends the loop.
          val clone = if (readCount < READ_FRAME_BYTES_COUNT) buffer.copyOf(readCount) else buffer
          colorStream.write(clone)
        }
      } while(readCount != -1)
      imageData.colorImage.binaryData = colorStream.toByteArray()
      imageData.colorImage.mime = "image/jpeg"
      imageData.depthMap.format = RANGE_INVERSE_FORMAT
    }
  }
}
