/*
 * Single check of whether a stream carries depth data. The signature allows a null stream.
 */
package com.briravel.reader

import java.io.InputStream

interface ILightningReader {
  fun depthExists(inputStream: InputStream?): Boolean
}
