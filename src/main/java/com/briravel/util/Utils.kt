/*
 * Collects stateless helpers used across the app: merging XMP metadata, gzip-compressing a stream
 * through a pipe, building per-token file paths, resolving content URIs to file paths, showing
 * dialogs, toasts and snackbars on an activity, making JPEG thumbnails, hashing files, wiping the
 * ObjectBox store and local files, and mapping slider indexes to and from the viewer script's
 * levels. The path helpers all place files directly in the app's filesDir as token plus extension,
 * which is why the purge helper clears that directory. Every dialog helper does nothing when the
 * activity is null and otherwise builds its dialog inside runOnUiThread, so callers may use them
 * from any thread.
 */
package com.briravel.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.loader.content.CursorLoader
import com.adobe.xmp.XMPException
import com.adobe.xmp.XMPMeta
import com.adobe.xmp.XMPMetaFactory
import com.adobe.xmp.XMPUtils
import com.drew.metadata.Metadata
import com.drew.metadata.xmp.XmpDirectory
import com.briravel.Constants
import com.briravel.R
import com.briravel.box.ObjectBox
import com.briravel.box.model.ModelFile
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.text.DateFormat
import java.util.zip.GZIPOutputStream
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils

object Utils {

    /**
     * Merges the XMP properties of all XMP directories into one XMP meta object.
     */
    @Throws(XMPException::class)
    fun mergeXmpMeta(metadata: Metadata): XMPMeta {
        // The target starts empty, so metadata without XMP directories yields an empty XMPMeta
        // rather than an error.
        val xmpMeta = XMPMetaFactory.create()
        for (directory in metadata.getDirectoriesOfType(XmpDirectory::class.java)) {
            // Replacing old values is enabled, so when several directories set the same property,
            // the directory iterated last wins; empty source values remove the property from the
            // result.
            XMPUtils.appendProperties(directory.getXMPMeta(), xmpMeta, true, true, true)
        }
        return xmpMeta
    }

    /**
     * Returns a stream with the gzip-compressed content of the given stream.
     * Compression runs on a separate thread, feeding a pipe.
     */
    @Throws(IOException::class)
    fun gzipInputStream(inputStream: InputStream): InputStream {
        val pipeInput = PipedInputStream()
        // The pipe is connected before the writer thread starts, so the returned stream can be
        // read at once; the caller must read it from another thread, because the writer blocks
        // once the pipe's buffer is full until data is consumed.
        val pipe = PipedOutputStream(pipeInput)
        Thread {
            // Closing the gzip stream writes the gzip trailer and closes the pipe, which is what
            // lets the reader reach end of stream; the source stream itself is left open.
            GZIPOutputStream(pipe).use { gzip ->
                IOUtils.copy(inputStream, gzip)
            }
        }.start()
        return pipeInput
    }

    /**
     * Gets thumbnail file path.
     *
     * @return path to thumbnail
     */
    fun getModelThumbnail(context: Context?, token: String?): String {
        // For token "abc" this gives filesDir + "/abc" + the JPEG extension; a null context makes
        // the prefix the text "null" and a null token becomes "null" in the name.
        return context?.filesDir?.absolutePath.toString() + "/" + token + Constants.EXTENSION_JPEG
    }

    /**
     * Gets model file path.
     *
     * @return path to glb model file
     */
    fun getModelFile(context: Context?, token: String?): String {
        return context?.filesDir?.absolutePath.toString() + "/" + token + Constants.EXTENSION_GLB
    }

    fun canReadSourceImage(file: ModelFile): Boolean {
        // The null check comes first and short-circuits, so File is never built from a null path;
        // false covers both a missing path and an unreadable file.
        return file.imageFile?.target?.path != null &&
                File(file.imageFile?.target?.path).canRead()

    }

    fun canReadThumbnail(thumbnailPath: String): Boolean {
        return File(thumbnailPath).canRead()
    }

    fun getRealPathFromURI(context: Context, contentUri: Uri): String? {
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            // loadInBackground runs the query synchronously on the calling thread, so this should
            // not be called on the UI thread.
            val loader = CursorLoader(context, contentUri, proj, null, null, null)
            val cursor: Cursor = loader.loadInBackground() ?: return null
            val columnIndex: Int = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            val result: String?
            if (columnIndex != -1) {
                // Only the first row is read, so with several matches only the first path is
                // returned. An empty cursor is closed and the method returns null.
                if (!cursor.moveToFirst()) {
                    cursor.close()
                    return null
                }
                result = cursor.getString(columnIndex)
            } else {
                result = null
            }
            cursor.close()
            if (result == null) {
                // Both a missing DATA column and a null value in it fall back to RealPathUtil; an
                // empty cursor does not, and returns null.
                return RealPathUtil.getRealPath(context, contentUri)
            }
            return result
        } catch (e: Exception) {
            // Any failure, including one from the fallback, is logged and turns into a null
            // result.
            Log.i("ERROR", "getRealPathFromURI failed", e)
        }
        return null
    }

    /**
     * Formats timestamp into long date format.
     *
     * @param timestamp
     * timestamp
     * @return formatted date
     */
    fun formatDate(timestamp: Long): String {
        // The Long is taken as milliseconds since the epoch and formatted in the device's default
        // locale and time zone.
        return DateFormat.getDateInstance(DateFormat.LONG).format(timestamp)
    }

    /**
     * Displays error dialog with OK button.
     *
     * @param activity
     * context of Activity to show dialog in
     * @param message
     * error dialog text
     */
    fun showErrorDialog(activity: Activity?, message: CharSequence) {
        // Passes an empty callback, so closing the dialog has no further effect.
        showErrorDialog(activity, message) { }
    }

    /**
     * Displays error dialog with OK button and callback.
     *
     * @param activity
     * context of Activity to show dialog in
     * @param message
     * error dialog text
     * @param callback
     * a function to be executed after closing dialog
     */
    fun showErrorDialog(
        activity: Activity?,
        message: CharSequence,
        callback: () -> Unit
    ) {
        // No detailed message is sent, so the analytics event carries only the visible text.
        showErrorDialog(activity, message, null, callback)
    }

    /**
     * Displays error dialog with OK button and callback.
     *
     * @param activity
     * context of Activity to show dialog in
     * @param message
     * error dialog text
     * @param detailedErrorMsg
     * detailed error message, only reported to analytics
     * @param callback
     * a function to be executed after closing dialog
     */
    fun showErrorDialog(
        activity: Activity?,
        message: CharSequence,
        detailedErrorMsg: CharSequence?,
        callback: () -> Unit
    ) {
        if (activity != null) {
            activity.runOnUiThread((Runnable {
                // The dialog is built inside the posted Runnable so it is created on the UI thread
                // even when an error is reported from a worker thread.
                val errorDialog: android.app.AlertDialog =
                    android.app.AlertDialog.Builder(activity).create()
                errorDialog.setMessage(message)
                // Because the dialog is cancelable, dismissing it with back or an outside tap
                // closes it without running the callback; only the OK button calls it.
                errorDialog.setCancelable(true)
                errorDialog.setButton(
                    android.app.AlertDialog.BUTTON_POSITIVE,
                    activity.getString(R.string.button_ok)
                ) { dialog: DialogInterface, _ ->
                    dialog.cancel()
                    callback()
                }
                errorDialog.show()
                // Set after show(), when the dialog's views exist, so links in the message become
                // clickable; the safe call skips this if the message view is not found.
                errorDialog.findViewById<TextView>(android.R.id.message)?.movementMethod =
                    LinkMovementMethod.getInstance()
            }))
        }

        // Analytics logging runs on the calling thread straight away and does not wait for the
        // dialog to be shown or closed.
        if (activity?.applicationContext != null) {
            val params = Bundle()
            params.putString("error_msg", message.toString())
            if (detailedErrorMsg != null) {
                params.putString("detailed_error_msg", detailedErrorMsg.toString())
            }
            params.putString("device_manufacturer", Build.MANUFACTURER)
            params.putString("device_model", Build.MODEL)
            FirebaseAnalytics.getInstance(activity.applicationContext).logEvent(
                "error_dialog",
                params
            )
        }
    }

    fun showShareDialog(activity: Activity?, location: String, callable: (String) -> Unit) {
        if (activity != null) {
            activity.runOnUiThread {
                val shareDialog = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                shareDialog.setTitle(activity.getString(R.string.title_share_3d_photo))

                val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        as LayoutInflater

                val shareDialogView = layoutInflater.inflate(R.layout.share_dialog, null)
                shareDialog.setView(shareDialogView)
                val input = shareDialogView.findViewById<TextView>(R.id.share_dialog_input)
                // Stays empty when no location is given, so the default text simply omits the
                // location phrase.
                var locationNamePlaceholder = ""
                if (StringUtils.isNotEmpty(location)) {
                    locationNamePlaceholder =
                        activity.getString(R.string.share_dialog_location_placeholder, location)
                }
                // The suggested description combines the app name, today's long-format date and
                // the optional location phrase, and is shown as a hint, not as prefilled text.
                val hint = activity.getString(
                    R.string.share_dialog_default_text,
                    activity.getString(R.string.app_name),
                    formatDate(System.currentTimeMillis()),
                    locationNamePlaceholder
                )
                input.hint = hint
                shareDialog.setPositiveButton(activity.getString(R.string.button_share)) { _, _ ->
                    val desc = if (StringUtils.isNotEmpty(input.text)) {
                        input.text.toString()
                    } else {
                        // When the user types nothing, the hint is used, so the callback always
                        // receives the suggested default text rather than an empty string.
                        input.hint.toString()
                    }
                    callable(desc)
                }
                // Cancel only closes the dialog; the callback is not run.
                shareDialog.setNegativeButton(activity.getString(R.string.button_cancel)) { _, _ -> }
                shareDialog.show()
            }
        }
    }

    fun showUnshareDialog(activity: Activity?, callable: () -> Unit) {
        if (activity != null) {
            activity.runOnUiThread {
                val shareDialog = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                shareDialog.setTitle(activity.getString(R.string.title_stop_sharing))
                shareDialog.setMessage(R.string.msg_stop_sharing)
                // The callback runs only on the Unshare button; Cancel and dismissal do nothing.
                shareDialog.setPositiveButton(activity.getString(R.string.button_unshare)) { _, _ ->
                    callable()
                }
                shareDialog.setNegativeButton(activity.getString(R.string.button_cancel)) { _, _ -> }
                shareDialog.show()
            }
        }
    }

    fun showLoginDialog(activity: Activity?, callable: () -> Unit) {
        if (activity != null) {
            activity.runOnUiThread {
                val loginDialog = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                loginDialog.setTitle(activity.getString(R.string.title_login))
                loginDialog.setMessage(R.string.msg_google_account_is_required)
                // The callback runs only on the Login button, so declining leaves the app logged
                // out.
                loginDialog.setPositiveButton(activity.getString(R.string.button_login)) { _, _ ->
                    callable()
                }
                loginDialog.setNegativeButton(activity.getString(R.string.button_cancel)) { _, _ -> }
                loginDialog.show()
            }
        }
    }

    fun showLogoutDialog(activity: Activity?, callable: () -> Unit) {
        if (activity != null) {
            activity.runOnUiThread {
                val logoutDialog = AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                logoutDialog.setTitle(activity.getString(R.string.title_logout))
                logoutDialog.setMessage(R.string.msg_logout)
                // The callback runs only on the Logout button; Cancel and dismissal do nothing.
                logoutDialog.setPositiveButton(activity.getString(R.string.button_logout)) { _, _ ->
                    callable()
                }
                logoutDialog.setNegativeButton(activity.getString(R.string.button_cancel)) { _, _ -> }
                logoutDialog.show()
            }
        }
    }

    fun showHint(activity: Activity?, hint: String) {
        if (activity != null) {
            // Unlike the dialog helpers, this is not posted with runOnUiThread, so the caller must
            // already be on the UI thread.
            val hintToast = Toast(activity)
            val layout: ViewGroup? = activity.findViewById(R.id.hint_layout_root)
            // When the activity has no view with hint_layout_root, layout is null and the hint
            // layout is inflated without a parent.
            val view: View = activity.layoutInflater.inflate(R.layout.hint, layout)
            val text: TextView = view.findViewById(R.id.hint_text)
            text.text = hint
            hintToast.duration = Toast.LENGTH_SHORT
            hintToast.view = view
            hintToast.setGravity(Gravity.CENTER, 0, 0)
            hintToast.show()
        }
    }

    fun showSnackbar(
        activity: Activity?,
        msg: String,
        btnLabel: String?,
        onClickListener: View.OnClickListener?
    ) {
        // Uses the app's default duration and line limit and discards the returned Snackbar.
        showSnackbar(activity, msg, btnLabel, onClickListener, Constants.SNACKBAR_DEFAULT_DURATION, Constants.SNACKBAR_MAX_LINES)
    }

    fun showSnackbar(
        activity: Activity?,
        msg: String,
        btnLabel: String?,
        onClickListener: View.OnClickListener?,
        duration: Int,
        msgNumberOfLines: Int
    ): Snackbar? {
        if (activity != null) {
            val view = activity.findViewById<View>(R.id.coordinator_layout_viewer)
            // The activity must contain a view with the coordinator_layout_viewer id; the
            // LENGTH_LONG here is replaced by the duration set below.
            val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
            // Snackbar hides the action button when the label is empty or the listener is null, so
            // passing nulls gives a message-only snackbar.
            snackbar.setAction(btnLabel, onClickListener)
            val snackbarText = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            snackbarText.maxLines = msgNumberOfLines
            // The duration may be one of Snackbar's LENGTH constants or a custom length in
            // milliseconds.
            snackbar.duration = duration
            snackbar.show()
            // Returned so the caller can dismiss it early; null means nothing was shown.
            return snackbar
        }
        return null
    }

    fun isConnected(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // No active network gives null network info, which is reported as not connected.
        return activeNetworkInfo?.isConnected ?: false
    }

    fun copyUrlToClipboard(activity: Activity, url: String) {
        val clipboard =
            activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard != null) {
            // The URL is used both as the clip label and as its URI; nothing is copied if the
            // clipboard service is unavailable.
            clipboard.setPrimaryClip(
                ClipData.newUri(
                    activity.contentResolver,
                    url,
                    Uri.parse(url)
                )
            )

        }
    }

    /**
     * Generates thumbnail using image, that have just been picked.
     *
     * @param uri
     * file Uri
     * @return JPEG encoded thumbnail
     */
    fun generateThumbnail(context: Context?, uri: Uri): ByteArray? {
        return try {
            val thumbnail: Bitmap
            val inputStream = context?.contentResolver?.openInputStream(uri)
            // Orientation is read from the URI's path part, so this works only when that path
            // names a readable file; otherwise the exception makes the method return null.
            val exif = ExifInterface(uri.path!!)
            val rotation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            // Only the three pure rotations are honoured; mirrored and transposed orientations,
            // like ORIENTATION_NORMAL, give 0 degrees.
            val rotationInDegrees = when (rotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            thumbnail = inputStream.use { BitmapFactory.decodeStream(it) }
            // For a photo tagged ORIENTATION_ROTATE_90, 90f is passed here along with
            // IMAGE_NORMALIZE_LINES before JPEG encoding.
            val scaledThumbnail = ImageNormalizer.scaleAndRotateImage(
                thumbnail,
                Constants.IMAGE_NORMALIZE_LINES, rotationInDegrees
            )
            val bos = ByteArrayOutputStream()
            scaledThumbnail.compress(Bitmap.CompressFormat.JPEG, Constants.IMAGE_QUALITY, bos)
            bos.toByteArray()
        } catch (exc: Exception) {
            null
        }
    }

    fun calculateMd5(path: String): String? {
        return try {
            val file = File(path)
            val start = System.currentTimeMillis()
            val fis = FileInputStream(file)
            // The whole file is streamed through MD5 and hex-encoded, giving a 32-character
            // lowercase string.
            val md5 = String(Hex.encodeHex(DigestUtils.md5(fis)))
            fis.close()
            Log.d("MD5", md5 + " took=" + (System.currentTimeMillis() - start) + "ms size=" + file.length() + "b")
            md5
        } catch (e: Exception) {
            // A missing or unreadable file yields null.
            null
        }
    }

    fun purgeObjectBoxDatabaseAndLocalCache(activity: Activity) {
        // The store must be closed before deleteAllFiles, which refuses to delete an open store.
        ObjectBox.boxStore.close()
        ObjectBox.boxStore.deleteAllFiles()
        // Rebuilt right away so ObjectBox.boxStore is usable again after the wipe.
        ObjectBox.build(activity)
        val filesDir = activity.filesDir
        val files = filesDir.listFiles()
        // Only direct entries of filesDir are deleted, including the thumbnail and model files;
        // File.delete leaves any non-empty subdirectory in place.
        for (f in files) {
            f.delete()
        }
    }

    fun constructUrl(token: String?): String {
        // The token is interpolated as is, so a null token produces "dm_null".
        return "https://data.depthviewer.example/dm_$token.jpg"
    }

    // Maps the blur level index (0..4) to the viewer script's scale.
    fun convertBlurToJSLevel(level: Int): Int {
        return when (level) {
            0 -> 1
            1 -> 2
            // Index 2 and any value outside 0..4 fall through to 5, the middle level.
            3 -> 8
            4 -> 10
            else -> 5
        }
    }

    /**
     * Reverses convertBlurToJSLevel, so 3 maps to 8 and back to 3; unknown script values give
     * index 2.
     */
    fun convertBlurFromJSLevel(level: Int): Int {
        return when (level) {
            1 -> 0
            2 -> 1
            5 -> 2
            8 -> 3
            10 -> 4
            else -> 2
        }
    }

    // Maps the depth level index (0..4) to the viewer script's scale.
    fun convertDepthToJSLevel(level: Int): Int {
        return when (level) {
            // Index 2 and out-of-range values map to 5 through the else branch.
            0 -> 0
            1 -> 2
            3 -> 8
            4 -> 10
            else -> 5
        }
    }

    /**
     * Script level 5 has no branch of its own but reaches index 2 through the else, so index 2
     * round-trips through 5; other unknown values also give 2.
     */
    fun convertDepthFromJSLevel(level: Int): Int {
        return when (level) {
            0 -> 0
            2 -> 1
            8 -> 3
            10 -> 4
            else -> 2
        }
    }
}
