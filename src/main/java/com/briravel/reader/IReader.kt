package com.briravel.reader

import java.io.InputStream

/**
* Interface for reading [inputStream] to the [imageData]
*/
interface  IReader {
    /**
     * A null stream leaves imageData unchanged in the shown reader.
     */
    fun read(inputStream: InputStream?, imageData: ImageData)
}
