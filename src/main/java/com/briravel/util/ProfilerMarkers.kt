/*
 * Holds one shared Marker per name for Profiler.start and end. Each is a single object whose
 * timestamp start overwrites, so concurrent runs under the same marker share and overwrite one
 * timing.
 */
package com.briravel.util

object ProfilerMarkers {

    val exifXmpReaderMarker = Profiler.Marker("EXIF_XMP_READER")
    val googleReaderMarker = Profiler.Marker("GOOGLE_READER")
    val samsungReaderMarker = Profiler.Marker("SAMSUNG_READER")
    val xiaomiReaderMarker = Profiler.Marker("XIAOMI_READER")
    val sharpReaderMarker = Profiler.Marker("SHARP_READER")
    val iphoneReaderMarker = Profiler.Marker("IPHONE_READER")
    val imageNormalizerMarker = Profiler.Marker("IMAGE_NORMALIZER")
    val loadingIndexHtmlMarker = Profiler.Marker("LOADING_INDEX_HTML")
    val jsonSerializationMarker = Profiler.Marker("JSON_SERIALIZATION")
    val preparingJSCommandMarker = Profiler.Marker("PREPARING_JS_COMMAND")
    val loadingJSCommandMarker = Profiler.Marker("LOADING_JS_COMMAND")
    val totalImageProcessingLatencyMarker = Profiler.Marker("TOTAL_IMAGE_PROCESSING_LATENCY")
}
