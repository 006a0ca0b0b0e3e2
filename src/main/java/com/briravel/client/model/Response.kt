/*
 * Generic reply base: a nullable payload of type T beside a nullable error string.
 */
package com.briravel.client.model

abstract class Response<T> {

    var data: T? = null
    val error: String? = null
}
