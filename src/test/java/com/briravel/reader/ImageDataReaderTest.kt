/*
 * Checks ImageDataReader on synthetic photos from TestSupport. depthExists must find depth data in
 * the Samsung, Xiaomi, Apple, Huawei and Sharp samples, and in Google ones only when a global
 * setting allows it. read must split a photo into colour bytes and a Base64 depth map with fields
 * that differ by make. BinaryDataMatcher, ByteArrayOutputStreamExtended and ImageNormalizer are
 * also checked on small inputs. The setting is a static flag in SharedVariables that one test
 * turns on, so reset puts it back to false after each test.
 */
package com.briravel.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.briravel.SharedVariables
import com.briravel.TestSupport.Photos
import com.briravel.TestSupport.jpeg
import com.briravel.TestSupport.withMake
import com.briravel.util.BinaryDataMatcher
import com.briravel.util.ImageNormalizer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageDataReaderTest {

    @After
    fun reset() {
        SharedVariables.showNonOriginalGoogleCameraPhotos = false
    }

    private fun exists(photo: ByteArray) = ImageDataReader.depthExists(ByteArrayInputStream(photo))

    /**
     * is2D is set on the ImageData before read is called, because the 2D test expects read to hand
     * back the whole file as the colour image.
     */
    private fun read(photo: ByteArray, is2D: Boolean = false) =
        ImageData().also { it.is2D = is2D; ImageDataReader.read(ByteArrayInputStream(photo), it) }

    private fun depthBytes(data: ImageData) = Base64.decode(data.depthMap.data, Base64.DEFAULT)

    @Test
    fun depthExistsForEachMakeAndNotForPlainPhotos() {
        for (photo in listOf(Photos.samsung(), Photos.appleOrXiaomi("Xiaomi"), Photos.appleOrXiaomi("Apple"),
                Photos.huawei(), Photos.sharp())) {
            assertTrue(exists(photo))
        }
        // A Xiaomi make on a JPEG that holds no depth data gives false, and so does input that is
        // not a JPEG at all.
        assertFalse(exists(withMake(jpeg(), "Xiaomi")))
        assertFalse(exists("\u0089PNG not a jpeg".toByteArray()))
        // Google photos on a phone of another make count only with the setting on.
        assertFalse(exists(Photos.gdepth()))
        assertFalse(exists(Photos.googleTwoJpegs()))
        SharedVariables.showNonOriginalGoogleCameraPhotos = true
        assertTrue(exists(Photos.gdepth()))
        assertTrue(exists(Photos.googleTwoJpegs()))
    }

    @Test
    fun readSplitsColourImageAndDepthMapPerMake() {
        for (photo in listOf(Photos.googleTwoJpegs(), Photos.appleOrXiaomi("Xiaomi"), Photos.appleOrXiaomi("Apple"))) {
            val data = read(photo)
            assertTrue(data.colorImage.binaryData!!.size > 1000)
            assertArrayEquals(Photos.depth, depthBytes(data))
            assertEquals("RangeLinear", data.depthMap.format)
        }
        val gdepth = read(Photos.gdepth())
        assertEquals("google", gdepth.make)
        assertEquals(1.5f, gdepth.depthMap.near)
        assertArrayEquals(Photos.depth, depthBytes(gdepth))

        val samsung = read(Photos.samsung())
        assertEquals(70000, depthBytes(samsung).size)
        assertNotNull(BitmapFactory.decodeByteArray(samsung.colorImage.binaryData, 0, samsung.colorImage.binaryData!!.size))

        val huawei = read(Photos.huawei())
        assertEquals(200, depthBytes(huawei).size)
        assertEquals(20, huawei.depthMap.imageWidth)
        assertEquals(6, huawei.depthMap.orientation)

        val sharp = read(Photos.sharp())
        assertEquals(316, depthBytes(sharp).size)
        assertNotNull(sharp.colorImage.binaryData)
    }

    @Test
    fun unknownMakeReadsNoDepthAnd2DPhotoIsReadWhole() {
        val unknown = read(Photos.appleOrXiaomi("Nokia"))
        // An unrecognised make leaves both the depth data and the colour bytes null instead of
        // failing.
        assertNull(unknown.depthMap.data)
        assertNull(unknown.colorImage.binaryData)

        val photo = Photos.appleOrXiaomi("Apple")
        val flat = read(photo, is2D = true)
        // With is2D set, the colour image is the input file byte for byte and no depth is read,
        // yet the format is still set to the inverse-range constant.
        assertArrayEquals(photo, flat.colorImage.binaryData)
        assertNull(flat.depthMap.data)
        assertEquals(Constants.RANGE_INVERSE_FORMAT, flat.depthMap.format)
    }

    @Test
    fun binaryDataMatcherFindsPatternAcrossChunksAndTheStreamSkipsIt() {
        // The matcher keeps its state across calls. [9,1,2] leaves 1,2 matched, so the result is
        // -1. [3,9] completes the match at index 0. In [1,1,2,3] the second 1 restarts the match
        // and the 3 completes it at index 3, so the result is the index of the pattern's last
        // byte.
        val matcher = BinaryDataMatcher(byteArrayOf(1, 2, 3))
        assertEquals(-1, matcher.match(byteArrayOf(9, 1, 2)))
        assertEquals(0, matcher.match(byteArrayOf(3, 9)))
        assertEquals(3, matcher.match(byteArrayOf(1, 1, 2, 3)))
        assertEquals(-1, matcher.match(byteArrayOf(1, 2, 9, 3)))

        // A skip sequence is dropped also when it starts inside a longer partial match.
        val stream = ByteArrayOutputStreamExtended(byteArrayOf(1, 1, 2))
        // Here 1,1 begins a false start that the third 1 breaks, and the real 1,1,2 sits at
        // indices 2 to 4. Only those three bytes are dropped, and the leading 1 is kept, leaving
        // 9,1,9.
        stream.write(byteArrayOf(9, 1, 1, 1, 2, 9), 0, 6)
        assertArrayEquals(byteArrayOf(9, 1, 9), stream.toByteArray())
    }

    @Test
    fun normalizerOnlyShrinksAndInvertsAppleDepthMaps() {
        // resize keeps the aspect ratio. 4000×1000 with a limit of 2048 comes out 2000×500.
        // 600×900 is already within the limit, so it keeps its size and is not enlarged.
        val wide = ImageNormalizer.resize(Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888), 2048f)
        assertEquals(2000, wide.width)
        assertEquals(500, wide.height)
        val small = ImageNormalizer.resize(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888), 2048f)
        assertEquals(600, small.width)
        assertEquals(900, small.height)

        val white = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val png = ByteArrayOutputStream().also { white.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // An all-white PNG depth map is inverted to 0 for Apple and left at 255 for Xiaomi, as
        // read back from the red channel of one pixel.
        for ((make, expected) in listOf("Apple" to 0, "Xiaomi" to 255)) {
            val data = ImageData()
            data.make = make
            data.depthMap.data = Base64.encodeToString(png, Base64.NO_WRAP)
            data.depthMap.mime = "image/png"
            ImageNormalizer.normalize(data, 2048f)
            val depth = depthBytes(data)
            assertEquals(expected, Color.red(BitmapFactory.decodeByteArray(depth, 0, depth.size).getPixel(3, 3)))
        }
    }
}
