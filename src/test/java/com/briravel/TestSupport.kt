/*
 * Builds what the Robolectric tests need around the app: a stub server whose address F3dClient
 * reads from a system property, a Firebase app, a main-looper wait and a fake media store. Photos
 * are made in memory from a seeded random JPEG. Segments are then inserted right after its first
 * two bytes, or further byte runs are appended after it, in the layouts the readers split.
 */
package com.briravel

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.google.firebase.FirebaseApp
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Helpers the tests share: the stub server, waiting on the main looper, and photos built in memory. */
object TestSupport {

    fun startServer(dailyUploadLimit: Int = 10): StubServer {
        val server = StubServer(0, dailyUploadLimit)
        // F3dClient reads this property on each request, so it must be set before the activity
        // sends anything.
        System.setProperty("f3d.server.url", server.url())
        return server
    }

    /**
     * Robolectric creates content providers only when asked, so Firebase's init provider, which
     * Android runs at process start, is asked here; its app is static across tests.
     */
    fun startFirebase() {
        // Clears the static instances first, so the app the provider creates belongs to this test.
        FirebaseApp.clearInstancesForTest()
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.briravel.firebaseinitprovider")?.close()
    }

    /** Runs the main looper until [done] holds; replies from the server arrive there. */
    fun idleUntil(done: () -> Boolean) {
        // Fails the test after 15 seconds. Each round runs queued main-looper work, then sleeps 10
        // ms so background replies can be posted.
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    fun jpeg(width: Int = 64, height: Int = 48, seed: Long = 1): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val random = Random(seed)
        // The same seed gives the same pixels, so a photo built twice has the same pixel data.
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, random.nextInt(0xFFFFFF))
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * The two length bytes are big-endian and count themselves: 10 bytes of content give 12,
     * written as 0x00 0x0C. Content must stay at or below 65533 bytes to fit.
     */
    private fun segment(marker: Int, content: ByteArray): ByteArray =
        byteArrayOf(0xFF.toByte(), marker.toByte(), ((content.size + 2) shr 8).toByte(), (content.size + 2).toByte()) + content

    /** Inserts segments right after the start-of-image marker. */
    private fun insert(jpeg: ByteArray, vararg segments: ByteArray): ByteArray =
        jpeg.copyOfRange(0, 2) + segments.fold(ByteArray(0)) { all, s -> all + s } + jpeg.copyOfRange(2, jpeg.size)

    /** A JPEG whose Exif names the camera's make. */
    fun withMake(jpeg: ByteArray, make: String): ByteArray {
        val value = (make + "\u0000").toByteArray()
        val tiff = byteArrayOf(0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x0F, 0, 2, 0, 0, 0, value.size.toByte(),
            0, 0, 0, 26, 0, 0, 0, 0) + value
        return insert(jpeg, segment(0xE1, "Exif\u0000\u0000".toByteArray() + tiff))
    }

    /** A JPEG padded with comment segments so it is at least [size] bytes long. */
    fun padded(jpeg: ByteArray, size: Int): ByteArray {
        // Each pad is a 60004-byte segment. For a 3000-byte JPEG and a size of 100000, (97000 /
        // 60000) + 1 = 2 pads, giving 123008 bytes in all.
        val count = (size - jpeg.size) / 60000 + 1
        return insert(jpeg, *Array(count) { segment(0xFE, ByteArray(60000)) })
    }

    fun withXmp(jpeg: ByteArray, description: String): ByteArray {
        val xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
            "<rdf:Description rdf:about=\"\" $description/></rdf:RDF></x:xmpmeta>"
        return insert(jpeg, segment(0xE1, "http://ns.adobe.com/xap/1.0/\u0000".toByteArray() + xmp.toByteArray()))
    }

    /** The photo layouts the per-make readers split, each with its depth map. */
    object Photos {
        /**
         * One seeded 16x12 JPEG is the depth map that gdepth, googleTwoJpegs and appleOrXiaomi
         * embed or append.
         */
        val depth = jpeg(16, 12, 7)

        /**
         * The depth map travels base64-encoded inside the XMP. The Exif make segment ends up
         * before the XMP segment, because each insert goes right after the first two bytes.
         */
        fun gdepth(): ByteArray = withMake(withXmp(jpeg(), "xmlns:GDepth=\"http://ns.google.com/photos/1.0/depthmap/\" " +
            "GDepth:Format=\"RangeInverse\" GDepth:Near=\"1.5\" GDepth:Far=\"8\" GDepth:Mime=\"image/jpeg\" " +
            "GDepth:Data=\"${java.util.Base64.getEncoder().encodeToString(depth)}\""), "Google")

        fun googleTwoJpegs(): ByteArray = withMake(jpeg(8, 8), "Google") + padded(jpeg(), 100000) + depth

        /**
         * Both makes share one layout, the colour JPEG followed by the depth JPEG, matching
         * XiaomiPhotoReader handing its work to ApplePhotoReader.
         */
        fun appleOrXiaomi(make: String): ByteArray = withMake(jpeg(), make) + depth

        fun samsung(): ByteArray = withMake(jpeg(8, 8), "samsung") + "DualShot_1".toByteArray() + padded(jpeg(), 1100000) +
            byteArrayOf(0, 0, 0xB1.toByte(), 0x0A, 0x13, 0, 0, 0) + "DualShot_DepthMap_1".toByteArray() +
            ByteArray(70000) { 0x40 } + byteArrayOf(0, 0, 0xB3.toByte(), 0x0A, 0x13, 0, 0, 0)

        fun huawei(): ByteArray {
            val header = ByteArray(76).also {
                "edof".toByteArray().copyInto(it, 4)
                it[15] = 0x13; it[24] = 20; it[26] = 10
            }
            return withMake(jpeg(8, 8), "HUAWEI") + byteArrayOf(0, 0) + padded(jpeg(), 2200000) + header + ByteArray(200) { 0x30 }
        }

        fun sharp(): ByteArray = withMake(jpeg(8, 8), "SHARP") + byteArrayOf(0) + padded(jpeg(), 4300000) +
            intArrayOf(0xF0, 3, 0, 0, 0xF4, 2, 0, 0, 0xF0, 3, 0, 0, 0, 0, 0, 0).map { it.toByte() }.toByteArray() + ByteArray(300) { 0x20 }
    }

    /** Robolectric has no media store: this answers the gallery's query from the files given. */
    class MediaStoreProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA)).apply {
                // Only the first selection argument is read, as a maximum size in bytes; with
                // none, every file is listed. Every row reports bucket "Camera", id 1, the file's
                // length and its path.
                files.filter { it.length() <= (args?.get(0)?.toLong() ?: Long.MAX_VALUE) }.forEach { addRow(arrayOf("Camera", 1, it.length(), it.path)) }
            }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Static, so the list outlives a test; register() clears it.
             */
            val files = mutableListOf<File>()

            fun register() {
                files.clear()
                // Registers the provider under the media store's authority, so queries the app
                // sends there reach it.
                Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
            }
        }
    }
}
