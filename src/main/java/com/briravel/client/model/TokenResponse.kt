/*
 * Response whose payload holds one nullable token string.
 */
package com.briravel.client.model

class TokenResponse : Response<TokenResponse.Data>() {

    inner class Data(
        val token: String?
    )
}
