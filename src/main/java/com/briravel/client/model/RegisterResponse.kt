/*
 * Response whose payload returns a nullable userId and token pair.
 */
package com.briravel.client.model

class RegisterResponse : Response<RegisterResponse.Data>() {

    inner class Data(val userId: String?, val token: String?)
}
