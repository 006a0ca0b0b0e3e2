package com.briravel.reader.xiaomi

import com.briravel.reader.ILightningReader
import com.briravel.reader.IReader
import com.briravel.reader.ImageData
import com.briravel.reader.apple.ApplePhotoReader
import com.briravel.util.Profiler
import com.briravel.util.ProfilerMarkers
import java.io.InputStream

/**
 * A Xiaomi portrait photo carries its depth map as a second JPEG right after the colour image,
 * the layout ApplePhotoReader splits.
 */
object XiaomiPhotoReader : IReader, ILightningReader {

    override fun read(inputStream: InputStream?, imageData: ImageData) {
        // The Xiaomi marker wraps the whole Apple read, so profiles list this time under the
        // Xiaomi reader.
        Profiler.start(ProfilerMarkers.xiaomiReaderMarker)
        ApplePhotoReader.read(inputStream, imageData)
        Profiler.end(ProfilerMarkers.xiaomiReaderMarker)
    }

    /**
     * Only read is timed; the depth check passes straight through.
     */
    override fun depthExists(inputStream: InputStream?): Boolean = ApplePhotoReader.depthExists(inputStream)
}
