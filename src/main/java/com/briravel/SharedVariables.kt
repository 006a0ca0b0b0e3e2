package com.briravel

import com.briravel.box.model.ModelFile

/**
 * Local variables that span activities and fragments
 */
object SharedVariables {
	// Url of the model currently being shared
	var shareUrl: String? = null
	// If true shows the unshare snackbar
	var showUnshareSnackbar = false

	// Flag to show non-original Google Camera photos
	var showNonOriginalGoogleCameraPhotos = false
	// Model created from an external image
	var importedImageModel: ModelFile? = null
	// Whether at least one photo has been found
	var foundAtLeastOnePhoto = false
}
