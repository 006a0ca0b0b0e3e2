/*
 * Memberless abstract base for the request bodies, so ApiRequest.data accepts any of them.
 */
package com.briravel.client.model

import androidx.annotation.Keep

@Keep
abstract class Request
