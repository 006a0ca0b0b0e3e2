/*
 * Extracts an embedded color JPEG and a raw depth map from a photo stream by scanning it in frames
 * of Constants.READ_FRAME_BYTES_COUNT bytes for fixed byte markers. depthExists only looks for the
 * depth start marker and returns at the first hit. read drives two independent pairs of started
 * and ended flags, one for the color image and one for the depth map, over the same frames, so a
 * single frame can feed both outputs. Results go into the passed ImageData only for sections whose
 * end marker was seen.
 */
package com.briravel.reader.samsung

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
import java.util.Arrays
import java.util.logging.Level
import java.util.logging.Logger

object SamsungPhotoReader : IReader, ILightningReader {

    private val LOGGER = Logger.getLogger(this::class.java.simpleName)
    /**
     * Only bytes after the last byte of this marker are kept, so the color output starts with
     * Constants.jpgStartMagicBytes instead.
     */
    private val colorImageDataStartPattern =
        intArrayOf(0x44, 0x75, 0x61, 0x6c, 0x53, 0x68, 0x6f, 0x74, 0x5f, 0x31, 0xff, 0xd8, 0xff)
            .toByteArray()
    /**
     * The last two bytes of this marker are removed again after the cut, so the color output ends
     * with 0xff 0xd9.
     */
    private val colorImageDataEndPattern = intArrayOf(0xff, 0xd9, 0x00, 0x00).toByteArray()
    private val depthDataStartPattern = intArrayOf(
        0x00, 0x00, 0xb1, 0x0a, 0x13, 0x00, 0x00, 0x00, 0x44, 0x75, 0x61, 0x6c, 0x53,
        0x68, 0x6f, 0x74, 0x5f, 0x44, 0x65, 0x70, 0x74, 0x68, 0x4d, 0x61, 0x70, 0x5f, 0x31
    ).toByteArray()
    /**
     * Depth data ends right before this pattern, and none of its bytes are kept.
     */
    private val depthDataEndPattern =
        intArrayOf(
            0x00, 0x00, 0xb3, 0x0a, 0x13, 0x00, 0x00, 0x00
        ).toByteArray()

    /**
     * Reads frame by frame until the depth start marker is seen, which returns true, or the stream
     * reports -1, which returns false. A null stream returns false without reading, and on a hit
     * the stream is left just past the matching frame.
     */
    @Throws(IOException::class)
    override fun depthExists(inputStream: InputStream?): Boolean {
        inputStream?.let {
            val depthDataStartPatternMatcher = BinaryDataMatcher(depthDataStartPattern)
            val inputBuffer = ByteArray(Constants.READ_FRAME_BYTES_COUNT)
            do {
                val bytesRead = inputStream.read(inputBuffer, 0, Constants.READ_FRAME_BYTES_COUNT)
                if (bytesRead > 0) {
                    // A short read is trimmed into a copy so the matcher never sees stale bytes
                    // left in the buffer by an earlier, fuller frame; full frames are passed
                    // without copying.
                    val bytes = if (bytesRead < Constants.READ_FRAME_BYTES_COUNT) {
                        Arrays.copyOf(inputBuffer, bytesRead)
                    } else inputBuffer
                    if (depthDataStartPatternMatcher.match(bytes) != -1) {
                        return true
                    }
                }
            } while (bytesRead != -1)
        }
        return false
    }

    @ExperimentalStdlibApi
    @Throws(IOException::class)
    override fun read(inputStream: InputStream?, imageData: ImageData) {
        Profiler.start(ProfilerMarkers.samsungReaderMarker)
        if (inputStream != null) {
            val colorImageDataStartPatternMatcher = BinaryDataMatcher(colorImageDataStartPattern)
            val colorImageDataEndPatternMatcher = BinaryDataMatcher(colorImageDataEndPattern)
            var isColorImageDataStarted = false
            var isColorImageDataEnded = false
            // Pre-filled because only the bytes after the start marker are copied into this
            // stream.
            val colorImageStream = ByteArrayOutputStreamExtended()
            colorImageStream.write(Constants.jpgStartMagicBytes)

            val depthDataStartPatternMatcher = BinaryDataMatcher(depthDataStartPattern)
            val depthDataEndPatternMatcher = BinaryDataMatcher(depthDataEndPattern)
            var isDepthDataStarted = false
            var isDepthDataEnded = false
            val depthDataStream = ByteArrayOutputStreamExtended()

            val inputBuffer = ByteArray(Constants.READ_FRAME_BYTES_COUNT)
            do {
                val bytesRead = inputStream.read(inputBuffer, 0, Constants.READ_FRAME_BYTES_COUNT)
                if (bytesRead > 0) {
                    val bytes = if (bytesRead < Constants.READ_FRAME_BYTES_COUNT) {
                        Arrays.copyOf(inputBuffer, bytesRead)
                    } else inputBuffer

                    // Frames before the color start marker are discarded for the color output.
                    if (!isColorImageDataStarted) {
                        val colorImagePos = colorImageDataStartPatternMatcher.match(bytes)
                        if (colorImagePos != -1) {
                            isColorImageDataStarted = true
                            // The match position is used as the index of the marker's last byte,
                            // so pos + 1 skips the whole marker; e.g. a hit at 12 for the 13-byte
                            // marker copies from index 13 to the end of the frame.
                            colorImageStream.write(
                                Arrays.copyOfRange(
                                    bytes,
                                    colorImagePos + 1,
                                    bytesRead
                                )
                            )
                        }
                    } else if (!isColorImageDataEnded) {
                        val colorImagePos = colorImageDataEndPatternMatcher.match(bytes)
                        // The end marker only counts once more than 1 MiB of color data was collected
                        if (colorImagePos != -1 && colorImageStream.size() > Constants.SIZE_1_MB) {
                            if (colorImagePos >= 0) {
                                // Copies up to and including the end marker's last byte, then
                                // drops the two trailing zero bytes; e.g. a hit at 100 writes
                                // bytes 0..100, and the stream ends on the 0xff 0xd9 taken from
                                // indices 97..98.
                                colorImageStream.write(
                                    Arrays.copyOfRange(
                                        bytes,
                                        0,
                                        colorImagePos + 1
                                    )
                                )
                                colorImageStream.dropLast(2)
                            }
                            isColorImageDataEnded = true
                        } else {
                            // Reached both for a frame without the marker and for a marker seen
                            // before 1 MiB was collected; the whole frame is kept and the search
                            // goes on in later frames.
                            colorImageStream.write(bytes)
                        }
                    }

                    if (!isDepthDataStarted) {
                        val depthPos = depthDataStartPatternMatcher.match(bytes)
                        if (depthPos != -1) {
                            isDepthDataStarted = true
                            // As with the color image, the depth stream starts with the bytes
                            // after the marker's last byte, and nothing is prepended.
                            depthDataStream.write(Arrays.copyOfRange(bytes, depthPos + 1, bytesRead))
                        }
                    } else if (!isDepthDataEnded) {
                        val depthEndPos = depthDataEndPatternMatcher.match(bytes)
                        if (depthEndPos != -1) {
                            // Converts the hit, which is the pattern's last byte, into the
                            // pattern's first index; e.g. a hit at 20 with the 8-byte pattern
                            // gives 13, so bytes 0..12 are kept.
                            val depthEndPatternStart =
                                depthEndPos - depthDataEndPattern.size + 1
                            if (depthEndPatternStart > 0) {
                                depthDataStream.write(
                                    Arrays.copyOfRange(
                                        bytes,
                                        0,
                                        depthEndPatternStart
                                    )
                                )
                            } else {
                                // A start of zero or less means part of the pattern was written
                                // whole with earlier frames; e.g. a hit at 3 gives -4, so the 4
                                // pattern bytes at the stream's tail are removed and nothing from
                                // this frame is added.
                                depthDataStream.dropLast(depthEndPatternStart * -1)
                            }
                            isDepthDataEnded = true
                        } else {
                            depthDataStream.write(bytes)
                        }
                    }
                }
            } while (bytesRead != -1 && (!isColorImageDataEnded || !isDepthDataEnded))

            if (isColorImageDataEnded) {
                imageData.colorImage.binaryData = colorImageStream.toByteArray()
                imageData.colorImage.mime = "image/jpeg"
            }
            if (isDepthDataEnded) {
                // Depth bytes are stored as single-line Base64 text, while the color image keeps
                // raw bytes.
                imageData.depthMap.data = Base64.encode(depthDataStream.toByteArray(), Base64.NO_WRAP).decodeToString()
                imageData.depthMap.mime = "application/octet-stream"
            }
        } else {
            LOGGER.log(Level.SEVERE, "Input stream is null")
        }
        Profiler.end(ProfilerMarkers.samsungReaderMarker)
    }
}
