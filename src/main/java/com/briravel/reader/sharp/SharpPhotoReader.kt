/*
 * Pulls a color JPEG and the raw depth buffer that follows it out of a photo stream, scanning it
 * in frames of Constants.READ_FRAME_BYTES_COUNT bytes. depthExists looks for a fixed 16-byte
 * pattern, but only once 4 MiB have been read. read finds the JPEG start and end markers and sends
 * every byte after the JPEG end into the depth stream until the stream ends. It then trims that
 * buffer by a size derived from the color image dimensions already held in imageData.
 */
package com.briravel.reader.sharp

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
import kotlin.math.roundToInt

object SharpPhotoReader : IReader, ILightningReader {

    /**
     * depthExists skips frames until this many bytes have been read in total.
     */
    private const val START_CHECK_AT: Int = 4 * 1024 * 1024

    private val LOGGER = Logger.getLogger(this::class.java.simpleName)
    /**
     * Only bytes after the match's last index are kept, so the leading 0x00 and the JPEG start
     * bytes are dropped and Constants.jpgStartMagicBytes is written in their place.
     */
    private val colorImageDataStartPattern =
        intArrayOf(0x00, 0xff, 0xd8, 0xff).toByteArray()
    /**
     * Everything after the last byte of this two-byte marker is treated as depth data.
     */
    private val colorImageDataEndPattern = intArrayOf(0xff, 0xd9).toByteArray()
    private val depthDataStartPatternLightningCheck = intArrayOf(
        0xf0, 0x03, 0x00, 0x00,
        0xf4, 0x02, 0x00, 0x00,
        0xf0, 0x03, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00
    ).toByteArray()

    /**
     * The running total is updated before the check, so the frame that reaches 4 MiB is searched
     * in full; e.g. with 1 MiB frames the first three are skipped and the fourth is the first
     * searched. A null stream, or no hit, returns false.
     */
    @Throws(IOException::class)
    override fun depthExists(inputStream: InputStream?): Boolean {
        inputStream?.let {
            val depthDataStartPatternLightningCheckMatcher =
                BinaryDataMatcher(depthDataStartPatternLightningCheck)
            val inputBuffer = ByteArray(Constants.READ_FRAME_BYTES_COUNT)
            var bytesReadTotal = 0
            do {
                val bytesRead = inputStream.read(inputBuffer, 0, Constants.READ_FRAME_BYTES_COUNT)
                if (bytesRead > 0) {
                    bytesReadTotal += bytesRead
                    // A trimmed copy on short reads keeps stale buffer bytes out of the match.
                    val bytes = if (bytesRead < Constants.READ_FRAME_BYTES_COUNT) {
                        Arrays.copyOf(inputBuffer, bytesRead)
                    } else inputBuffer

                    if (bytesReadTotal >= START_CHECK_AT) {
                        if (depthDataStartPatternLightningCheckMatcher.match(bytes) != -1) {
                            return true
                        }
                    }
                }
            } while (bytesRead != -1)
        }
        return false
    }

    @ExperimentalStdlibApi
    @Throws(IOException::class)
    override fun read(inputStream: InputStream?, imageData: ImageData) {
        Profiler.start(ProfilerMarkers.sharpReaderMarker)
        if (inputStream != null) {
            val colorImageDataStartPatternMatcher = BinaryDataMatcher(colorImageDataStartPattern)
            val colorImageDataEndPatternMatcher = BinaryDataMatcher(colorImageDataEndPattern)
            var isColorImageDataStarted = false
            var isColorImageDataEnded = false
            val colorImageStream = ByteArrayOutputStreamExtended()
            val depthDataStream = ByteArrayOutputStreamExtended()

            do {
                val inputBuffer = ByteArray(Constants.READ_FRAME_BYTES_COUNT)
                val bytesRead = inputStream.read(inputBuffer, 0, Constants.READ_FRAME_BYTES_COUNT)
                if (bytesRead > 0) {
                    val bytes = if (bytesRead < Constants.READ_FRAME_BYTES_COUNT) {
                        Arrays.copyOf(inputBuffer, bytesRead)
                    } else inputBuffer

                    if (!isColorImageDataStarted) {
                        val colorImagePos = colorImageDataStartPatternMatcher.match(bytes)
                        if (colorImagePos != -1) {
                            isColorImageDataStarted = true
                            colorImageStream.write(Constants.jpgStartMagicBytes)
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
                        // Position 0 means this frame holds only the marker's second byte, because
                        // its 0xff went out with the previous frame, so just that one byte is
                        // added before the rest goes to the depth stream.
                        if (colorImagePos == 0) {
                            colorImageStream.write(Arrays.copyOfRange(bytes, 0, 1))
                            if ((colorImagePos + 1) < bytesRead) {
                                depthDataStream.write(Arrays.copyOfRange(bytes, colorImagePos + 1, bytesRead))
                            }
                            isColorImageDataEnded = true
                        } else if (colorImagePos > 0) {
                            // Writes through the marker's last byte; e.g. a hit at 500 keeps bytes
                            // 0..500 for the JPEG and sends byte 501 onward to the depth stream.
                            colorImageStream.write(
                                Arrays.copyOfRange(
                                    bytes,
                                    0,
                                    colorImagePos + 1
                                )
                            )
                            if ((colorImagePos + 1) < bytesRead) {
                                depthDataStream.write(
                                    Arrays.copyOfRange(
                                        bytes,
                                        colorImagePos + 1,
                                        bytesRead
                                    )
                                )
                            }
                            isColorImageDataEnded = true
                        } else {
                            colorImageStream.write(bytes)
                        }
                    } else {
                        // After the JPEG end, every remaining frame goes to the depth data
                        // unchanged.
                        depthDataStream.write(bytes)
                    }
                }
            } while (bytesRead != -1)

            // The color image is stored only if its end marker was seen, so a stream that ends
            // mid-image yields no color output.
            if (isColorImageDataEnded) {
                imageData.colorImage.binaryData = colorImageStream.toByteArray()
                imageData.colorImage.mime = "image/jpeg"
            }
            // Depth bytes are collected only after the JPEG end was found, so reaching here also
            // means the color image was stored.
            if (depthDataStream.size() > 0) {
                val dataSize = depthDataStream.size()
                // The depth map is stored at a quarter of the color image resolution
                val colorDataSize =
                    (imageData.colorImage.imageHeight / 4).roundToInt() * (imageData.colorImage.imageWidth / 4).roundToInt()
                // Int.MAX_VALUE means no trimming, so the whole buffer is encoded when it is not
                // larger than the computed size. The dimensions come from imageData and are not
                // set here; at their default of 0 the computed size is 0 and the full buffer is
                // kept.
                var depthDataSize = Int.MAX_VALUE
                // E.g. a 4000x3000 image gives 1000*750 = 750000, so a 1,500,000-byte buffer keeps
                // only its first 750,000 bytes.
                if ((dataSize - colorDataSize) > 0) {
                    depthDataSize = dataSize - colorDataSize
                }
                // Encoded with NO_WRAP, so the stored Base64 text has no line breaks.
                imageData.depthMap.data =
                    Base64.encode(
                        if (depthDataSize != Int.MAX_VALUE) depthDataStream.toByteArray(
                            0, depthDataSize
                        ) else depthDataStream.toByteArray(), Base64.NO_WRAP
                    ).decodeToString()
                imageData.depthMap.mime = "application/octet-stream"
            }
        } else {
            LOGGER.log(Level.SEVERE, "Input stream is null")
        }
        Profiler.end(ProfilerMarkers.sharpReaderMarker)
    }
}
