/*
 * Response whose payload holds nullable locationEng and locationNative strings.
 */
package com.briravel.client.model

class GeoResponse : Response<GeoResponse.Data>() {

    inner class Data(val locationEng: String?, val locationNative: String?)
}
