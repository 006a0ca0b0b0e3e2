/*
 * Response whose payload holds four nullable strings: fileToken, glbUrl, htmlUrl and thumbnailUrl.
 */
package com.briravel.client.model

import androidx.annotation.Keep

@Keep
class UploadResponse : Response<UploadResponse.Data>() {

    inner class Data(
        val fileToken: String?,
        val glbUrl: String?,
        val htmlUrl: String?,
        val thumbnailUrl: String?
    )
}
