/*
 * Mutable record of device maker, model, OS version, SDK level and app version.
 */
package com.briravel.reader.metadata

class DeviceInfo {
    var deviceManufacturer: String? = null

    var deviceModel: String? = null

    var osVersion: String? = null

    var sdkVersion: Int? = null

    var appVersion: Int? = null
}
