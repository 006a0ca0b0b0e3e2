package com.briravel.box.model

/**
 * A photo found on the phone (or the source of a cloud model): its path, checksum and depth state.
 */
class ImageFile(
    var id: Long = 0,
    var path: String? = null,
    var checksum: String? = null,
    var depthExists: Boolean = false,
    var lastModified: Long? = null,
    var shouldConvertTo3D: Boolean = false,
    var convertedPhoto: Boolean = false,
)
