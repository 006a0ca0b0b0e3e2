/*
 * Request body carrying one nullable email, which starts as an empty string.
 */
package com.briravel.client.model

class RegisterRequest : Request() {

    var email: String? = ""
}
