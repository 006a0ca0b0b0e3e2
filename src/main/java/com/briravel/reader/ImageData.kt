/*
 * Mutable result that readers fill in place. FullImageReader, for instance, sets the color image
 * bytes and mime type and the depth map format. The remaining fields keep their defaults unless
 * some reader assigns them.
 */
package com.briravel.reader

import com.companyname.fb3d.xmp.metadata.DepthMap
import com.drew.lang.GeoLocation
import com.briravel.reader.metadata.ColorImage
import com.briravel.reader.metadata.DeviceInfo
import com.briravel.reader.metadata.Focus
import com.google.gson.JsonObject

class ImageData {
    var orientation: Int? = 0
    var geoLocation: GeoLocation? = null
    var is2D: Boolean = false
    var depthMap = DepthMap()
    var focus = Focus()
    var colorImage = ColorImage()
    var modelPath: String? = null
    var deviceInfo = DeviceInfo()
    var make: String? = null
    var debugInfo = HashMap<Any, Any>()
    var settings: JsonObject? = null
}
