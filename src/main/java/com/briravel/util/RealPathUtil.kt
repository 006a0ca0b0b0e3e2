package com.briravel.util

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Resolves the file path behind a Uri when the media store query gives none: file URIs, and
 * document URIs of local storage and of media images.
 */
object RealPathUtil {

    fun getRealPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, true)) {
            // For a file Uri, the Uri's path is the file path itself.
            return uri.path
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "primary:DCIM/a.jpg" (local storage) or "image:42" (media).
            val (type, id) = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    if ("primary".equals(type, true)) Environment.getExternalStorageDirectory().path + "/" + id else null
                "com.android.providers.media.documents" ->
                    if (type == "image") Utils.getRealPathFromURI(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())) else null
                else -> null
            }
        }
        return null
    }
}
