/*
 * Holds one request body in a nullable data field, null until assigned.
 */
package com.briravel.client.model

import androidx.annotation.Keep

@Keep
class ApiRequest {

    var data: Request? = null
}
