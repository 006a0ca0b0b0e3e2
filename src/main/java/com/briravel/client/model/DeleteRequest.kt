/*
 * Request body naming a userId and fileToken, both defaulting to empty strings.
 */
package com.briravel.client.model

class DeleteRequest : Request() {

    var userId: String = ""
    var fileToken: String = ""
}
