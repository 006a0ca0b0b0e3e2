/*
 * Shared reader settings: range format names, the read chunk size, byte size limits and JPEG start
 * and end markers.
 */
package com.briravel.reader

import android.os.Build
import com.briravel.extention.toByteArray

object Constants {
  /** Data Types **/
  const val RANGE_INVERSE_FORMAT = "RangeInverse"
  const val RANGE_LINEAR_FORMAT = "RangeLinear"

  const val READ_FRAME_BYTES_COUNT = 65536

  var MANUFACTURER_UNKNOWN: String = "unknown"
  var MANUFACTURER: String?

  init {
    // Filled from Build once, when the object is first accessed.
    MANUFACTURER = Build.MANUFACTURER
  }
  const val SIZE_1_MB = 1048576
  const val SIZE_2_MB = 2097152
  /**
   * 2097152 × 2 = 4194304 bytes.
   */
  const val BUFFER_LIMIT = SIZE_2_MB * 2
  const val SIZE_10_MB = SIZE_1_MB * 10
  val jpgStartMagicBytes = intArrayOf(0xFF, 0xD8, 0xFF).toByteArray()
  val jpgEndMagicBytes = intArrayOf(0xFF, 0xD9).toByteArray()
}
