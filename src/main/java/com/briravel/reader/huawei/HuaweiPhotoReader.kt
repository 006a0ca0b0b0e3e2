/*
 * Extracts the color JPEG and a raw depth block from a file in which the depth data follows the
 * color image. read copies chunks into a color buffer from the first start-pattern match. It
 * switches to the depth buffer at the first end-pattern match found after the color buffer exceeds
 * Constants.SIZE_1_MB. It then parses the depth buffer's fixed header: an "edof" type tag, width,
 * height and an orientation byte, followed by width times height pixel bytes from offset 76.
 * depthExists only looks for the "edof" tag past the first 2 MiB of the stream.
 */
package com.briravel.reader.huawei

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
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.text.Charsets

import org.apache.commons.codec.binary.Hex

object HuaweiPhotoReader : IReader, ILightningReader {

    private val LOGGER = Logger.getLogger("HuaweiPhotoReader")
    override fun read(inputStream: InputStream?, imageData: ImageData) {
        Profiler.start(ProfilerMarkers.xiaomiReaderMarker)
        if (inputStream != null) {

            val colorImageDataStartMatcher = BinaryDataMatcher(colorImageDataStartPattern)
            val colorImageDataEndMatcher = BinaryDataMatcher(colorImageDataEndPattern)
            val colorImage = ByteArrayOutputStreamExtended()
            val depthmap = ByteArrayOutputStreamExtended()
            val chunk = ByteArray(READ_FRAME_BYTES_COUNT)
            var colorImageFound = false
            var depthImageFound = false
            read@ while (true) {
                val read = inputStream.read(chunk, 0, chunk.size)
                if (read > 0) {
                    val finalBuffer = if (read < READ_FRAME_BYTES_COUNT) {
                        chunk.copyOf(read)
                    } else {
                        chunk
                    }
                    if (colorImageFound == false) {
                        // Data before the first match is discarded. The color buffer gets the JPEG
                        // start bytes and then everything after the match, because match returns
                        // the index of the pattern's last byte.
                        val index = colorImageDataStartMatcher.match(finalBuffer)
                        if (index != -1) {
                            colorImage.write(Constants.jpgStartMagicBytes)
                            colorImage.write(finalBuffer.copyOfRange(index + 1, read))
                            colorImageFound = true
                        }
                    } else if (depthImageFound == false) {
                        val index = colorImageDataEndMatcher.match(finalBuffer)

                        // End-pattern matches while the color buffer is still at most
                        // Constants.SIZE_1_MB are treated as ordinary color data, so only a later
                        // match splits the stream.
                        if (index != -1 && colorImage.size() > Constants.SIZE_1_MB) {
                            // The index is the marker's last byte, so a match at offset 0 still
                            // splits this chunk after that byte.
                            colorImage.write(finalBuffer.copyOfRange(0, index + 1))
                            depthmap.write(finalBuffer.copyOfRange(index + 1, finalBuffer.size))
                            depthImageFound = true
                        } else {
                            colorImage.write(finalBuffer)
                        }
                    } else {
                        // Once the split has happened, every remaining byte goes to the depth
                        // buffer.
                        depthmap.write(finalBuffer)
                    }
                }
                if (read == -1) {
                    break@read
                }
            }
            // The color image is stored only when a split happened. Without one the depth buffer
            // stays empty, so the header parse below is skipped too.
            if (depthImageFound) {
                val array = colorImage.toByteArray()
                imageData.colorImage.binaryData = array
                imageData.colorImage.mime = "image/jpeg"
            }
            // In the header read below, bytes 4 to 7 hold the type, byte 15 the orientation, and
            // bytes 24 to 25 and 26 to 27 the width and height as little-endian 16-bit values.
            // Pixels start at 76, so a buffer of 76 bytes or fewer holds no depth data.
            if (depthmap.size() > 76) {
                val arrayDepth = depthmap.toByteArray()

                val typeData = arrayDepth.copyOfRange(4, 4 + 4)
                val type = String(typeData, Charsets.UTF_8)
                if (type == "edof") {
                    val widthData = arrayDepth.copyOfRange(24, 24 + 2)
                    val width = ByteBuffer.wrap(widthData).order(ByteOrder.LITTLE_ENDIAN).short

                    val heightData = arrayDepth.copyOfRange(26, 26 + 2)
                    val height = ByteBuffer.wrap(heightData).order(ByteOrder.LITTLE_ENDIAN).short

                    val orientationByte = arrayDepth[15].toInt()
                    val orientation = convertOrientation(orientationByte)

                    // Keeps the raw orientation byte as hex text for debugging; e.g. 0x13 is
                    // stored as "0x13".
                    imageData.debugInfo["orientationByte"] = "0x" + String(Hex.encodeHex(intArrayOf(orientationByte).toByteArray()))

                    // The pixel data has one byte per pixel; e.g. width 640 and height 480 need
                    // 307,200 bytes, so the buffer must hold at least 307,276.
                    val pixelDataLength = width * height
                    val dataOffset = 76
                    // A product of zero or less, or a buffer shorter than the header plus the
                    // pixels, leaves the depth map unset; any extra trailing bytes are ignored.
                    val pixelDepthData = if (pixelDataLength > 0 && arrayDepth.size >= (dataOffset + pixelDataLength)) {
                        arrayDepth.copyOfRange(dataOffset, dataOffset + pixelDataLength)
                    } else {
                        null
                    }
                    if (pixelDepthData != null) {
                        // The pixels are stored as Base64 of raw bytes, so the width, height and
                        // orientation set below are needed to interpret them.
                        imageData.depthMap.data = Base64.encode(pixelDepthData, Base64.NO_WRAP).toString(Charsets.UTF_8)
                        imageData.depthMap.mime = "application/octet-stream"
                        imageData.depthMap.imageWidth = width.toInt()
                        imageData.depthMap.imageHeight = height.toInt()
                        imageData.depthMap.orientation = orientation
                    }
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "Input stream is null")
        }
        Profiler.end(ProfilerMarkers.xiaomiReaderMarker)
    }

    /**
     * Maps the header's orientation byte 0x12 to 3, 0x13 to 6 and 0x11 to 8; any other byte gives
     * 1.
     */
    private fun convertOrientation(orientationByte: Int) = when (orientationByte) {
        0x12 -> {
            3
        }
        0x13 -> {
            6
        }
        0x11 -> {
            8
        }
        else -> 1
    }

    private val colorImageDataStartPattern = intArrayOf(0x00, 0x00, 0xFF, 0xD8, 0xFF).toByteArray()
    private val colorImageDataEndPattern = intArrayOf(0xFF, 0xD9).toByteArray()
    /**
     * Used only by depthExists; read compares the same tag text against the parsed header instead.
     */
    private val depthImageDataStartPattern = "edof".toByteArray(Charsets.UTF_8)
    /**
     * 2 MiB (2,097,152 bytes): depthExists ignores matches in chunks read before this total.
     */
    private const val START_CHECK_AT = 1024 * 1024 * 2

    /**
     * Reads from the current position without rewinding and stops at the first "edof" match past
     * the threshold or at end of stream. Because the check uses the running total, the chunk that
     * crosses the threshold is searched in full.
     */
    override fun depthExists(inputStream: InputStream?): Boolean {
        if (inputStream != null) {
            val depthImageDataStartMatcher = BinaryDataMatcher(depthImageDataStartPattern)
            val chunk = ByteArray(READ_FRAME_BYTES_COUNT)
            var totalBytesRead = 0
            var mapExists = false
            while (true) {
                val read = inputStream.read(chunk, 0, chunk.size)
                if (read > 0) {
                    totalBytesRead += read
                    val finalBuffer = if (read < READ_FRAME_BYTES_COUNT) {
                        chunk.copyOf(read)
                    } else {
                        chunk
                    }

                    if (totalBytesRead >= START_CHECK_AT) {
                        val index = depthImageDataStartMatcher.match(finalBuffer)
                        if (index != -1) {
                            mapExists = true
                            break
                        }
                    }
                }
                if (read == -1) {
                    break
                }
            }
            return mapExists
        }
        return false
    }
}
