/*
 * String codes for load, data and connection failures, plus one warning code in a separate K-01000
 * range.
 */
package com.briravel

object ErrorCode {
	const val NO_DEPTH_DATA = "K-00001"
	const val NO_COLOR_IMAGE_DATA = "K-00002"
	const val LOAD_FROM_JPEG_GENERIC_ERROR = "K-00003"
	const val LOAD_REMOTE_MODEL_GENERIC_ERROR = "K-00004"
	const val LOAD_FROM_JPEG_JSON_SERIALIZATION_ERROR = "K-00005"
	const val NO_INTERNET_CONNECTION = "K-00006"
	const val NON_ORIGINAL_GOOGLE_CAMERA_WARN = "K-01000"
}
