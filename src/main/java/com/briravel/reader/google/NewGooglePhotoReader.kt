/*
 * Splits a file holding two JPEG images one after the other into a color image and a depth map.
 * read walks the stream chunk by chunk through three stages tracked by flags: skip until the first
 * boundary pattern, collect the color image until the second, then collect the depth map until the
 * JPEG end bytes. Both buffers are pre-seeded with the JPEG start bytes, because data after a
 * boundary match is copied without the matched bytes. Results reach the shared ImageData only when
 * the second boundary was seen. depthExists counts boundary matches to decide cheaply whether this
 * layout is present.
 */
package com.briravel.reader.google

import android.util.Base64

import com.briravel.extention.toByteArray
import com.briravel.reader.ByteArrayOutputStreamExtended
import com.briravel.reader.Constants
import com.briravel.reader.Constants.READ_FRAME_BYTES_COUNT
import com.briravel.reader.ILightningReader
import com.briravel.reader.IReader
import com.briravel.reader.ImageData
import com.briravel.util.BinaryDataMatcher
import com.briravel.util.Profiler
import com.briravel.util.ProfilerMarkers

import java.io.InputStream
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.text.Charsets

object NewGooglePhotoReader : IReader, ILightningReader {

    private val LOGGER = Logger.getLogger("NewGooglePhotoReader")
    override fun read(inputStream: InputStream?, imageData: ImageData) {
        Profiler.start(ProfilerMarkers.iphoneReaderMarker)
        if (inputStream != null) {
            val imageDataEndStartMatcher = BinaryDataMatcher(imageDataEndStartPattern)
            val imageDataEndMatcher = BinaryDataMatcher(Constants.jpgEndMagicBytes)
            val colorImage = ByteArrayOutputStreamExtended()
            val depthmap = ByteArrayOutputStreamExtended()

            // Rewinds to the last mark when the stream supports marking, so bytes consumed before
            // this call are read again.
            if (inputStream.markSupported()) {
                inputStream.reset()
            }
            val chunk = ByteArray(READ_FRAME_BYTES_COUNT)
            var colorImageFound = false
            var depthImageFound = false
            var depthImageEnded = false


            colorImage.write(Constants.jpgStartMagicBytes)
            depthmap.write(Constants.jpgStartMagicBytes)
            while (true) {
                val read = inputStream.read(chunk, 0, chunk.size)
                if (read > 0) {
                    val finalBuffer = if (read < READ_FRAME_BYTES_COUNT) {
                        chunk.copyOf(read)
                    } else {
                        chunk
                    }
                    // In stage one, everything before the first boundary is dropped. The color
                    // image starts right after the match, since match returns the index of the
                    // pattern's last byte.
                    if (colorImageFound == false) {
                        val index = imageDataEndStartMatcher.match(finalBuffer)
                        if (index != -1) {
                            colorImage.write(finalBuffer.copyOfRange(index + 1, finalBuffer.size))
                            colorImageFound = true
                        }
                    } else if (depthImageFound == false) {
                        val found = imageDataEndStartMatcher.match(finalBuffer)
                        if (found != -1) {
                            // found is the last byte of the five-byte boundary, so the boundary's
                            // first two bytes sit at found - 4 and found - 3. copyOfRange(0, found
                            // - 2) keeps those two bytes in the color image and leaves out the
                            // last three.
                            if (found !in 0..2) {
                                colorImage.write(finalBuffer.copyOfRange(0, found - 2))
                                depthmap.write(finalBuffer.copyOfRange(found + 1, finalBuffer.size))
                            } else {
                                // When found is 0 to 2, then 2 - found of the boundary's last
                                // three bytes were already written at the end of the previous
                                // chunk, and that count is passed to dropLast; e.g. found = 0
                                // gives 2 and found = 2 gives 0.
                                colorImage.dropLast(2 - found)
                                depthmap.write(finalBuffer.copyOfRange(found + 1, finalBuffer.size))
                            }
                            depthImageFound = true
                        } else {
                            colorImage.write(finalBuffer)
                        }
                    } else if (!depthImageEnded) {
                        // In stage three, found is the last byte of the end pattern, so copying up
                        // to found + 1 keeps the whole marker in the depth map; later chunks are
                        // read but ignored.
                        val found = imageDataEndMatcher.match(finalBuffer)
                        if (found != -1) {
                            depthmap.write(finalBuffer.copyOfRange(0, found + 1))
                            depthImageEnded = true
                        } else {
                            depthmap.write(finalBuffer)
                        }
                    }
                }
                // Only end of stream stops the loop, so the whole stream is consumed even after
                // the depth image has ended.
                if (read == -1) {
                    break
                }
            }

            // Without a second boundary nothing is stored, even if color bytes were collected.
            if (depthImageFound) {
                val array = colorImage.toByteArray()
                imageData.colorImage.binaryData = array
                imageData.colorImage.mime = "image/jpeg"

                if (depthmap.size() > 0) {
                    val arrayDepth = depthmap.toByteArray()
                    // The depth JPEG is kept as Base64 text without line breaks, while the color
                    // image keeps its raw bytes.
                    imageData.depthMap.data = Base64.encode(arrayDepth, Base64.NO_WRAP).toString(Charsets.UTF_8)
                    imageData.depthMap.mime = "image/jpeg"
                    imageData.depthMap.format = Constants.RANGE_LINEAR_FORMAT
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "Input stream is null")
        }
        Profiler.end(ProfilerMarkers.iphoneReaderMarker)
    }

    /**
     * 2 KiB (2,048 bytes): depthExists ignores matches in chunks read before this many bytes.
     */
    private const val START_CHECK_AT = 1024 * 2
    /**
     * Does not rewind or mark the stream, so it reads from the current position to the end.
     */
    override fun depthExists(inputStream: InputStream?): Boolean {
        var totalRead = 0
        // Starts at 1, so the final iter >= 3 test needs at least two boundary matches, and each
        // chunk adds at most one.
        var iter = 1
        if (inputStream != null) {
            val imageDataEndStartMatcher = BinaryDataMatcher(imageDataEndStartPattern)
            val chunk = ByteArray(READ_FRAME_BYTES_COUNT)
            while (true) {
                val read = inputStream.read(chunk, 0, chunk.size)
                if (read > 0) {
                    totalRead += read
                    val finalBuffer = if (read < READ_FRAME_BYTES_COUNT) {
                        chunk.copyOf(read)
                    } else {
                        chunk
                    }
                    // The threshold is checked against the running total, so the chunk that
                    // crosses 2,048 bytes is searched in full.
                    if (totalRead >= START_CHECK_AT) {
                        val index = imageDataEndStartMatcher.match(finalBuffer)
                        if (index != -1) {
                            iter++
                        }
                    }
                }
                if (read == -1) {
                    break
                }
            }
        }
        //2 pictures with additional ending flag at the first one
        return iter >= 3
    }


    /**
     * This boundary pattern is shared by both methods, and read relies on its five-byte length
     * when it splits a chunk.
     */
    private val imageDataEndStartPattern = intArrayOf(0xFF, 0xD9, 0xFF, 0xD8, 0xFF).toByteArray()
}
