/*
 * Request body that pairs a userId with file details (htmlTitle, lastModifiedTimestamp, checksum)
 * and device fields. Nullable strings start as either empty or null, depending on the field.
 * convertedPhoto starts false.
 */
package com.briravel.client.model

import androidx.annotation.Keep

@Keep
class MetadataRequest : Request() {

    var userId: String = ""
    var htmlTitle: String? = ""
    var lastModifiedTimestamp: Long? = null
    var email: String? = ""
    var appVersion: String? = null
    var sdkVersion: String? = null
    var deviceModel: String? = null
    var deviceManufacturer: String? = null
    var osVersion: String? = null
    var checksum: String? = ""
    var convertedPhoto: Boolean = false
}
