/*
 * Holds compile-time constants shared across the app: model engine ids, rendering values,
 * permission and activity request codes, URLs, intent keys and values, and file extensions.
 */
package com.briravel

object Constants {
	const val MODEL_ENGINE_GLB = 1
	const val MODEL_ENGINE_JSON = 2
	/**
	 * Masks the low 24 bits of a value.
	 */
	const val LINEAR_DEPTH_MASK = 0xFFFFFF
	const val TRANSPARENCY_NONE = 1f
	const val TRANSPARENCY_HALF = 0.5f
	/**
	 * The request codes 101 to 103 and 111 to 112 are all distinct, so result callbacks can tell
	 * which request answered; new codes must stay unique.
	 */
	const val REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101
	const val REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102
	const val REQUEST_GET_ACCOUNT_ACCESS_PERMISSION = 103
	const val REQUEST_CODE_CHOOSE_IMAGE = 111
	const val REQUEST_CODE_CHOOSE_EMAIL = 112
	const val ACCOUNT_TYPE = "com.google"
	const val IMAGE_NORMALIZE_LINES = 2048f
	const val IMAGE_QUALITY = 85
	const val IPHONE_DEPTH_QUALITY = 100
	const val SNACKBAR_DEFAULT_DURATION = 5000
	const val SNACKBAR_MAX_LINES = 7
	const val BLANK_URL = "about:blank"
	/**
	 * Ends with the id query parameter, so a model id is appended directly to form the share link.
	 */
	const val SHARE_URL = "https://www.viewer-app.example/viewer.html?id="
	const val FEEDBACK_URL = "https://support.viewer-app.example"
	const val RESPONSE_CODE_UPLOAD_LIMIT_RATE_REACHED = 429
	const val INTENT_ACTION_VIEW = "android.intent.action.VIEW"
	const val INTENT_DATA_SCHEME_HTTPS = "https"
	const val INTENT_DATA_SCHEME_HTTP = "http"
	const val INTENT_DATA_SCHEME_CONTENT = "content"
	/**
	 * Extra key under which one of the INTENT_CONTENT_TYPE_* values below is stored.
	 */
	const val INTENT_CONTENT_TYPE_KEY = "intent_type"
	const val INTENT_CONTENT_TYPE_OPEN_WITH = "open_with"
	const val INTENT_CONTENT_TYPE_IMPORT_FILE = "import_file"
	const val INTENT_CONTENT_TYPE_OPEN_FILE = "open_file"
	const val INTENT_CONTENT_TYPE_WEB = "web"
	const val INTENT_CONTENT_TYPE_SAVED_MODEL = "saved_model"
	const val INTENT_CONTENT_TYPE_MODEL_SAMPLE = "model_sample"
	const val INTENT_MODELS_LIST_KEY = "models_list"
	const val INTENT_MODEL_INDEX_KEY = "model_index"
	const val GALLERY_HINTS_DELAY = 8000L
	const val POLICY_URL = "https://www.viewer-app.example/policy.html"
	const val FAQ_URL = "https://www.viewer-app.example/faq.html"
	const val EXTENSION_GLB = ".glb"
	const val EXTENSION_JPEG = ".jpg"
}
