/*
 * Response whose payload is a list of Entity records. Each record describes one sample by
 * checksum, glbUrl, thumbnailUrl, shareUrl, title, modelEngine and createTimestamp, and every
 * field is nullable.
 */
package com.briravel.client.model

import androidx.annotation.Keep

@Keep
class Top3DSamplesResponse : Response<List<Top3DSamplesResponse.Entity>>() {

    inner class Entity(
        var checksum: String?,
        var glbUrl: String?,
        var thumbnailUrl: String?,
        var shareUrl: String?,
        var title: String?,
        var modelEngine: Int?,
        var createTimestamp: Long?
    ) {

        /**
         * Prints all seven fields as name=value in declaration order.
         */
        override fun toString(): String {
            return "Entity(checksum=$checksum, glbUrl=$glbUrl, thumbnailUrl=$thumbnailUrl, shareUrl=$shareUrl, title=$title, modelEngine=$modelEngine, createTimestamp=$createTimestamp)"
        }
    }
}
