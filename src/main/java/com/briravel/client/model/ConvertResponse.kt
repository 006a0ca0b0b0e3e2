/*
 * Response whose data payload holds one nullable token string.
 */
package com.briravel.client.model

import androidx.annotation.Keep

@Keep
class ConvertResponse : Response<ConvertResponse.Data>() {

    inner class Data(
        val token: String?
    )
}
