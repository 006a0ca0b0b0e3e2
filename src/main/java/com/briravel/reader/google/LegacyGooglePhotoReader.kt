/*
 * Detects and extracts depth data stored as XMP in JPEG files. read(InputStream) parses the
 * stream's metadata with only an XMP reader and passes the result to read(Metadata). That method
 * merges the XMP blocks, and GDepthReader, GFocusReader and GImageReader then fill the depth map,
 * focus and color image of the shared ImageData. depthExists is a separate quick check that scans
 * at most the first LIMIT bytes for a fixed byte tag without parsing any metadata.
 */
package com.briravel.reader.google

import com.drew.imaging.jpeg.JpegMetadataReader
import com.drew.metadata.Metadata
import com.drew.metadata.xmp.XmpReader
import com.briravel.extention.toByteArray
import com.briravel.reader.Constants.READ_FRAME_BYTES_COUNT
import com.briravel.reader.ILightningReader
import com.briravel.reader.IReader
import com.briravel.reader.ImageData
import com.briravel.util.BinaryDataMatcher
import com.briravel.util.Profiler
import com.briravel.util.ProfilerMarkers
import com.briravel.util.Utils

import java.io.InputStream
import java.util.logging.Level
import java.util.logging.Logger

object LegacyGooglePhotoReader : IReader, ILightningReader {

    private val LOGGER = Logger.getLogger("LegacyGooglePhotoReader")

    override fun read(inputStream: InputStream?, imageData: ImageData) {
        if (inputStream != null) {
            try {
                // Any failure here or in the sub-readers is caught below and only logged, so a
                // malformed file gives a warning instead of an exception to the caller.
                val metadata = JpegMetadataReader.readMetadata(inputStream, listOf(XmpReader()))
                read(metadata, imageData)
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "Failed to read metadata.", e)
            }
        } else {
            LOGGER.log(Level.SEVERE, "Input stream is null")
        }
    }

    fun read(metadata: Metadata?, imageData: ImageData) {
        // With null metadata nothing is read, but the profiler start and end still pair up.
        Profiler.start(ProfilerMarkers.googleReaderMarker)
        if (metadata != null) {
            val xmpMeta = Utils.mergeXmpMeta(metadata)
            GDepthReader.readFromXmpMetaData(xmpMeta, imageData.depthMap)
            GFocusReader.readFromXmpMetaData(xmpMeta, imageData.focus)
            GImageReader.readFromXmpMetaData(xmpMeta, imageData.colorImage)
        }
        Profiler.end(ProfilerMarkers.googleReaderMarker)
    }

    /**
     * 2 MiB (2,097,152 bytes) is both the scan window of depthExists and the mark read limit, so
     * the stream can still be reset after scanning that far.
     */
    const val LIMIT = 1024 * 1024 * 2

    override fun depthExists(inputStream: InputStream?): Boolean {
        if (inputStream != null) {
            inputStream.reset()
            // Marks the scan start so a later reader can reset to it, which holds as long as no
            // more than LIMIT bytes are consumed, and the loop ensures that.
            inputStream.mark(LIMIT)
            var read = 0
            var totalRead = 0
            val chunk = ByteArray(READ_FRAME_BYTES_COUNT)
            val matcher = BinaryDataMatcher(depthDataTagPattern)
            do {
                // Caps each request so the total never passes LIMIT; e.g. after 2,097,000 bytes
                // the next request asks for at most 152 bytes.
                read = inputStream.read(chunk, 0, minOf((LIMIT - totalRead), chunk.size))
                if (read > 0) {
                    totalRead += read
                    // A short read is trimmed so the matcher never sees stale bytes left in chunk
                    // from an earlier pass.
                    val finalBuffer = if (read < READ_FRAME_BYTES_COUNT) {
                        chunk.copyOf(read)
                    } else {
                        chunk
                    }
                    val found = matcher.match(finalBuffer)
                    if (found != -1) {
                        return true
                    }
                }
            } while (read != -1 && totalRead < LIMIT)
        }
        return false
    }

    private val depthDataTagPattern = intArrayOf(
            0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x47, 0x44, 0x65, 0x70, 0x74, 0x68
    ).toByteArray()
}
