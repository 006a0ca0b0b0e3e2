package com.companyname.fb3d.xmp.metadata

/**
 * Depth map of a photo as written into the model JSON: the GDepth fields, a URL when the map is
 * served remotely, and its size and orientation. Width and height come as Float (XMP) or Int
 * (pixel headers), so they are kept as numbers.
 */
class DepthMap {
    var format: String? = null
    /**
     * near and far hold the GDepth range; the test photo uses Near 1.5 and Far 8.
     */
    var near: Float? = null
    var far: Float? = null
    var mime: String? = null
    var data: String? = null
    var url: String? = null
    var units: String? = null
    var measureType: String? = null
    var confidenceMime: String? = null
    var confidence: String? = null
    var manufacturer: String? = null
    var model: String? = null
    var software: String? = null
    /**
     * Number accepts both Float and Int, so 640.0f and 640 are the same width; readers convert as
     * they need.
     */
    var imageWidth: Number? = null
    var imageHeight: Number? = null
    var orientation: Int? = null
}
