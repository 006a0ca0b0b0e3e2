/*
 * Reads JPEG metadata (EXIF and XMP) from a stream to fill an ImageData result, and separately
 * decides quickly whether a stream holds depth data. Both paths take the make from the EXIF IFD0
 * Make tag, falling back to Constants.MANUFACTURER when the tag is missing or equals the unknown
 * value. The lowercased make then picks a manufacturer-specific reader from two maps filled at
 * object init. Both paths rely on mark/reset, wrapping the stream in a BufferedInputStream when
 * mark is not supported, so that later readers can rewind and read the same bytes again.
 */
package com.briravel.reader

import android.os.Build
import com.drew.imaging.jpeg.JpegMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.exif.ExifReader
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.exif.GpsDirectory
import com.drew.metadata.xmp.XmpReader
import com.briravel.BuildConfig
import com.briravel.SharedVariables
import com.briravel.extention.getFloatSafe
import com.briravel.extention.getIntegerSafe
import com.briravel.extention.getStringSafe
import com.briravel.reader.apple.ApplePhotoReader
import com.briravel.reader.google.LegacyGooglePhotoReader
import com.briravel.reader.google.NewGooglePhotoReader
import com.briravel.reader.huawei.HuaweiPhotoReader
import com.briravel.reader.samsung.SamsungPhotoReader
import com.briravel.reader.sharp.SharpPhotoReader
import com.briravel.reader.xiaomi.XiaomiPhotoReader
import com.briravel.util.BinaryDataMatcher
import com.briravel.util.Profiler
import com.briravel.util.ProfilerMarkers
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.logging.Level
import java.util.logging.Logger

object ImageDataReader : IReader, ILightningReader {
    private var LOGGER: Logger = Logger.getLogger(ImageDataReader::class.java.simpleName)
    /**
     * Keyed by the lowercase Make constants; lookups lowercase the EXIF make first, so "Samsung"
     * finds the samsung entry, while a make with no entry gives null and that step is skipped.
     */
    private val readers: HashMap<String, IReader> = hashMapOf()
    private val lightningReaders: HashMap<String, ILightningReader> = hashMapOf()

    /**
     * Kept lowercase so they compare equal to lowercased EXIF makes.
     */
    object Make {
        const val GOOGLE = "google"
        const val XIAOMI = "xiaomi"
        const val SAMSUNG = "samsung"
        const val HUAWEI = "huawei"
        const val SHARP = "sharp"
        const val APPLE = "apple"
    }

    /**
     * Google, Samsung and Xiaomi are always registered; Huawei, Sharp and Apple only when their
     * build flags are set, so with a flag off those makes get no specific reading.
     */
    init {
        readers[Make.GOOGLE] = NewGooglePhotoReader
        readers[Make.SAMSUNG] = SamsungPhotoReader
        readers[Make.XIAOMI] = XiaomiPhotoReader
        if (BuildConfig.HUAWEI_ENABLED) readers[Make.HUAWEI] = HuaweiPhotoReader
        if (BuildConfig.SHARP_ENABLED) readers[Make.SHARP] = SharpPhotoReader
        if (BuildConfig.APPLE_ENABLED) readers[Make.APPLE] = ApplePhotoReader

        lightningReaders[Make.GOOGLE] = NewGooglePhotoReader
        lightningReaders[Make.SAMSUNG] = SamsungPhotoReader
        lightningReaders[Make.XIAOMI] = XiaomiPhotoReader
        if (BuildConfig.HUAWEI_ENABLED) lightningReaders[Make.HUAWEI] = HuaweiPhotoReader
        if (BuildConfig.SHARP_ENABLED) lightningReaders[Make.SHARP] = SharpPhotoReader
        if (BuildConfig.APPLE_ENABLED) lightningReaders[Make.APPLE] = ApplePhotoReader
    }

    /**
     * A null stream only logs SEVERE; any exception is caught and logged, which can leave result
     * partly filled with whatever was set before the failure.
     */
    override fun read(inputStream: InputStream?, result: ImageData) {
        inputStream?.apply {
            val bInputStream = if (markSupported()) this else BufferedInputStream(this)
            try {
                // The mark lets the readers called below reset to the start, as long as they read
                // no more than Constants.BUFFER_LIMIT bytes past it.
                bInputStream.mark(Constants.BUFFER_LIMIT)
                Profiler.start(ProfilerMarkers.exifXmpReaderMarker)
                val metadata = JpegMetadataReader.readMetadata(bInputStream, listOf(ExifReader(), XmpReader()))
                Profiler.end(ProfilerMarkers.exifXmpReaderMarker)
                metadata?.let {
                    // initial assumption that make can be taken from Exif
                    result.make = it.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
                            ?.getStringSafe(ExifIFD0Directory.TAG_MAKE) ?: Constants.MANUFACTURER

                    // a make reported as unknown falls back to the device manufacturer
                    if (result.make?.toLowerCase() == Constants.MANUFACTURER_UNKNOWN) result.make = Constants.MANUFACTURER

                    result.orientation = it.getFirstDirectoryOfType(ExifIFD0Directory::class.java)?.getIntegerSafe(ExifIFD0Directory.TAG_ORIENTATION) ?: 0
                    // Height prefers IFD0 ImageHeight only when that tag is present, else the
                    // SubIFD ExifImageHeight, else 0f; for example, no IFD0 tag and a SubIFD value
                    // of 3024 gives 3024f.
                    result.colorImage.imageHeight = (if (it.getFirstDirectoryOfType(ExifIFD0Directory::class.java)?.containsTag(ExifIFD0Directory.TAG_IMAGE_HEIGHT) == true)
                        it.getFirstDirectoryOfType(ExifIFD0Directory::class.java)?.getFloatSafe(ExifIFD0Directory.TAG_IMAGE_HEIGHT)
                    else
                        it.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
                                ?.getFloatSafe(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT)) ?: 0f
                    result.colorImage.imageWidth = (if (it.getFirstDirectoryOfType(ExifIFD0Directory::class.java)?.containsTag(ExifIFD0Directory.TAG_IMAGE_WIDTH) == true)
                        it.getFirstDirectoryOfType(ExifIFD0Directory::class.java)?.getFloatSafe(ExifIFD0Directory.TAG_IMAGE_WIDTH)
                    else
                        it.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
                                ?.getFloatSafe(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)) ?: 0f

                    // Focal length falls back to 0f when the SubIFD directory or tag is missing.
                    result.focus.focalDistance = it.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
                            ?.getFloatSafe(ExifSubIFDDirectory.TAG_FOCAL_LENGTH) ?: 0f

                    // Stays null without a GPS directory, and the log line then prints null for
                    // both values.
                    result.geoLocation = it.getFirstDirectoryOfType(GpsDirectory::class.java)?.geoLocation

                    LOGGER.log(Level.INFO,
                        "GPS data: latitude=${result.geoLocation?.latitude}, longitude=${result.geoLocation?.longitude}")

                    // 2D images go only to FullImageReader. Otherwise the legacy Google reader
                    // works on the already parsed metadata first, and the make-specific reader
                    // reads the stream only when no depth map was found.
                    if (result.is2D) {
                        FullImageReader.read(bInputStream, result)
                    } else {
                        LegacyGooglePhotoReader.read(it, result)
                        if (result.depthMap.data == null) {
                            // A make with no registered reader leaves the result without depth
                            // data.
                            result.make?.apply { readers[this.toLowerCase()]?.read(bInputStream, result) }
                        } else {
                            // depth data was found by the legacy Google reader
                            result.make = Make.GOOGLE
                        }
                    }

                    // Device info
                    result.deviceInfo.deviceManufacturer = Build.MANUFACTURER
                    // These fields describe the phone running the app, not the camera that took
                    // the photo, and they are set only when metadata was parsed without an
                    // exception.
                    result.deviceInfo.deviceModel = Build.MODEL
                    result.deviceInfo.osVersion = Build.VERSION.RELEASE
                    result.deviceInfo.sdkVersion = Build.VERSION.SDK_INT
                    result.deviceInfo.appVersion = BuildConfig.VERSION_CODE
                }
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "Failed to read metadata.", e)
            }
        } ?: LOGGER.log(Level.SEVERE, "Input stream is null")
    }

    /**
     * Marks, reads exactly the signature length and resets, so the caller's stream is back at its
     * start. It returns true only when every byte was read and the matcher finds the pattern
     * (match not -1); a file shorter than the signature gives false.
     */
    private fun InputStream.isJpeg(): Boolean {
        mark(Constants.jpgStartMagicBytes.size)
        val count = Constants.jpgStartMagicBytes.size
        val matcher = BinaryDataMatcher(Constants.jpgStartMagicBytes)
        val buffer = ByteArray(count)
        val readBytes = read(buffer, 0, count)
        reset()
        return readBytes == count && matcher.match(buffer) != -1
    }

    /**
     * The flag is read once, so both checks below see the same value even if it changes during the
     * call.
     */
    override fun depthExists(inputStream: InputStream?): Boolean {
        val showNonOriginalGCameraPhotos = SharedVariables.showNonOriginalGoogleCameraPhotos
        inputStream?.apply {
            val bInputStream = if (markSupported()) this else BufferedInputStream(this)
            try {
                // Check if file is JPEG
                if (!bInputStream.isJpeg()) return false

                // Checking if is valid and non-original GCamera photo
                if (showNonOriginalGCameraPhotos && LegacyGooglePhotoReader.depthExists(bInputStream)) return true
                bInputStream.reset()

                // An unknown manufacturer has no lightning reader, so it yields false
                bInputStream.mark(Constants.SIZE_10_MB)
                val metadata = JpegMetadataReader.readMetadata(bInputStream, listOf(ExifReader()))

                metadata?.let {
                    // initial assumption that make can be taken from Exif
                    var make = it.getFirstDirectoryOfType(ExifIFD0Directory::class.java)?.getStringSafe(ExifIFD0Directory.TAG_MAKE) ?: Constants.MANUFACTURER

                    // a make reported as unknown falls back to the device manufacturer
                    if (make?.toLowerCase() == Constants.MANUFACTURER_UNKNOWN) make = Constants.MANUFACTURER

                    // when non-original photos are hidden, Google photos are only checked on Google devices
                     var isGCameraPhoto = false
                    // With non-original photos hidden and a Google make, the legacy check runs
                    // only on a Google device. For example, a "Google" photo on a samsung device
                    // returns false with a warning and never reaches a lightning reader. With the
                    // flag on, the legacy check has already run above, and a Google photo goes to
                    // its lightning reader.
                    if (!showNonOriginalGCameraPhotos && make?.toLowerCase() == Make.GOOGLE
                            && Constants.MANUFACTURER?.toLowerCase() == Make.GOOGLE) {
                        bInputStream.reset()
                        // A fresh mark after rewinding gives the legacy check up to
                        // Constants.SIZE_10_MB of readable bytes from the start.
                        bInputStream.mark(Constants.SIZE_10_MB)
                        isGCameraPhoto = LegacyGooglePhotoReader.depthExists(bInputStream)
                    } else if (!showNonOriginalGCameraPhotos && make?.toLowerCase() == Make.GOOGLE
                            && Constants.MANUFACTURER?.toLowerCase() != Make.GOOGLE) {
                        LOGGER.log(Level.WARNING, "Skipping Google Photo on ${Constants.MANUFACTURER}")
                        return false
                    }

                    // Falls back to the make's lightning reader unless the legacy check succeeded;
                    // a make with no entry yields false.
                    return if (isGCameraPhoto) true else
                        lightningReaders[make?.toLowerCase()]?.depthExists(bInputStream) ?: false
                }
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "Failed to read metadata.", e)
            }
        } ?: LOGGER.log(Level.SEVERE, "Input stream is null")
        // Reached for a null stream, after a caught exception, or when metadata parsing returned
        // null.
        return false
    }
}
