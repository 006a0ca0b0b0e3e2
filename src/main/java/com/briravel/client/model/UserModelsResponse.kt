/*
 * Response whose payload is a list of UserModel records. These have the same fields as
 * Top3DSamplesResponse.Entity, plus lastModifiedTimestamp and convertedPhoto.
 */
package com.briravel.client.model

import androidx.annotation.Keep

@Keep
class UserModelsResponse : Response<List<UserModelsResponse.UserModel>>() {

    /**
     * convertedPhoto is the only non-nullable field and defaults to false when it is not passed.
     */
    inner class UserModel(
        var checksum: String?,
        var glbUrl: String?,
        var thumbnailUrl: String?,
        var shareUrl: String?,
        var title: String?,
        var modelEngine: Int?,
        var createTimestamp: Long?,
        var lastModifiedTimestamp: Long?,
        var convertedPhoto: Boolean = false
    ) {

        /**
         * Prints all nine fields as name=value in declaration order.
         */
        override fun toString(): String {
            return "UserModel(checksum=$checksum, glbUrl=$glbUrl, thumbnailUrl=$thumbnailUrl, shareUrl=$shareUrl, title=$title, modelEngine=$modelEngine, createTimestamp=$createTimestamp, lastModifiedTimestamp=$lastModifiedTimestamp, convertedPhoto=$convertedPhoto)"
        }
    }
}
