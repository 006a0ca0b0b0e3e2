/*
 * Bridges a model-viewer fragment and the page loaded in its WebView, in both directions. Calls
 * toward the page build "javascript:" URLs and load them on the UI thread. Methods marked
 * @JavascriptInterface are called back by the page to show UI, persist settings, depth maps and
 * screenshots into the model's app-private file, share the model through an upload service, or
 * save generated downloads. Each stored-model update reads the file for the fragment's local
 * token, replaces its settings or depth-map data, and writes it back whole. uploadDepthMap,
 * downloadGIF and downloadVideo store a file-name prefix that the later uploadFile callback reads,
 * so they must run before the page answers.
 */
package com.briravel.js

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.Toast
import android.text.SpannableString
import android.text.util.Linkify
import androidx.core.content.FileProvider
import com.briravel.Constants
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.fragment.ModelViewerFragment
import com.briravel.reader.ImageData
import com.briravel.service.ApiService
import com.briravel.util.Utils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import org.apache.commons.lang3.StringUtils

/**
 * Keeps only the fragment and WebView it was built with; every page call goes through that
 * WebView, and every callback acts on that fragment's current model file.
 */
@SuppressLint("JavascriptInterface")
class JavaScriptInterface(private val fragment: ModelViewerFragment, private val webView: WebView) {
    /**
     * Authority passed to FileProvider.getUriForFile in uploadFile; it must match a provider
     * declared for the app or that call throws.
     */
    private val AUTHORITY = "com.briravel.fileProvider"
    /**
     * Base name looked for in the page's file names; uploadFile swaps it, ignoring case, for
     * fileNamePrefix.
     */
    private val defaultFileName = "download"
    private val gson = Gson()
    /**
     * Set by the three download and upload triggers and read by the uploadFile callback; the last
     * trigger wins, and null leaves the page's file name unchanged.
     */
    private var fileNamePrefix: String? = null

    fun setIsEditorMode(enabled: Boolean) {
        // loadUrl must run on the UI thread; with no attached activity the call is silently
        // dropped.
        fragment.activity?.runOnUiThread {
            webView.loadUrl("javascript:setIsEditorMode($enabled)")
        }
    }

    fun loadJson(jsonPath: String, thumbnailPath: String) {
        // With no context, ads are assumed on. An email contained in the fixed comma-separated
        // list turns ads off; otherwise the stored show_ads flag decides, defaulting to true.
        val showAds = if (fragment.context == null) true else {
            val email = SharedProperties.getString(fragment.context!!, "email")
            if (email != null && "tester.one@mail.example,tester.two@mail.example,tester.three@mail.example".contains(email, true)) false else
                SharedProperties.getBoolean(fragment.context!!, "show_ads", true)
        }
        // Premium is the inverse of showing ads, so show_ads false produces loadJson(..., true) on
        // the page.
        val isPremium = !showAds
        fragment.activity?.runOnUiThread {
            webView.loadUrl("javascript:loadJson('$jsonPath', '$thumbnailPath', $isPremium)")
        }
    }

    /**
     * The page-side loadJson receives neither a thumbnail path nor a premium flag from this
     * overload.
     */
    @Deprecated("use two params method instead")
    fun loadJson(jsonPath: String) {
        fragment.activity?.runOnUiThread {
            webView.loadUrl("javascript:loadJson('$jsonPath')")
        }
    }

    fun exportGLB(share: Boolean, title: String?) {
        // Escape the title so it stays inside the JS string literal
        val escapedTitle = title?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")
        fragment.activity?.runOnUiThread {
            // A null title is inserted as the text null. The page answers later through
            // onDataReceived with the same share flag.
            webView.loadUrl("javascript:exportSettingsAndScreenshot($share, '$escapedTitle')")
        }
    }

    fun applyBlurLevel(level: Int) {
        fragment.activity?.runOnUiThread {
            // The level is quoted, so the page receives it as a string rather than a number.
            webView.loadUrl("javascript:applyBlurLevel('$level')")
        }
    }

    fun applyDepthLevel(level: Int) {
        fragment.activity?.runOnUiThread {
            webView.loadUrl("javascript:applyDepthLevel('$level')")
        }
    }

    fun loadBlank() {
        // Unlike the other page calls this is not posted with runOnUiThread, so callers must
        // already be on the UI thread.
        webView.loadUrl(Constants.BLANK_URL)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun showToast(toast: String) {
        // The callback can arrive after the fragment has detached; the toast is then skipped.
        if (fragment.activity != null) {
            Toast.makeText(fragment.activity, toast, Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun onSettingsChanged(settingsBase64Str: String) {
        // Requires a loaded model with a local token; otherwise the !! throws on the thread that
        // delivers the page's callback.
        val localToken = fragment.boxModelFile!!.localToken!!
        val file = Utils.getModelFile(fragment.context, localToken)
        val jsonObject = FileReader(file).use { JsonParser().parse(it) }.asJsonObject
        // Settings arrive as Base64-encoded UTF-8 JSON; add replaces any existing settings member.
        val settingsJsonObject = JsonParser().parse(Base64.decode(settingsBase64Str, Base64.DEFAULT).toString(Charsets.UTF_8)).asJsonObject

        jsonObject.add("settings", settingsJsonObject)

        // MODE_PRIVATE without append truncates, so the whole file is rewritten with the updated
        // object.
        fragment.activity?.openFileOutput(localToken + Constants.EXTENSION_GLB, Context.MODE_PRIVATE)?.use {
            it.write(gson.toJson(jsonObject).toByteArray())
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun onDataReceived(title: String?, settingsBase64Str: String, screenshotBase64Str: String, share: Boolean) {
        val localToken = fragment.boxModelFile!!.localToken!!
        // The screenshot is saved first, so it is already on disk if parsing the settings or model
        // file later throws.
        val screenshotByteArray = Base64.decode(screenshotBase64Str, Base64.DEFAULT)
        fragment.activity?.openFileOutput(localToken + Constants.EXTENSION_JPEG, Context.MODE_PRIVATE).use {
            it?.write(screenshotByteArray)
        }
        val settingsJsonObject = JsonParser().parse(Base64.decode(settingsBase64Str, Base64.DEFAULT).toString(Charsets.UTF_8)).asJsonObject
        val file = Utils.getModelFile(fragment.context, localToken)
        val jsonObject = FileReader(file).use { JsonParser().parse(it) }.asJsonObject
        jsonObject.add("settings", settingsJsonObject)
        // The same bytes written to disk are the ones uploaded when sharing.
        val modelByteArray = gson.toJson(jsonObject).toByteArray()
        fragment.activity?.openFileOutput(localToken + Constants.EXTENSION_GLB, Context.MODE_PRIVATE).use {
            it?.write(modelByteArray)
        }
        // Both branches end by hiding progress; when sharing, that happens in shareModel's
        // callback, which also re-enables the share button.
        if (share) {
            shareModel(title, modelByteArray, screenshotByteArray) {
                fragment.parent?.enableShareButton(true)
                fragment.hideProgressBar()
            }
        } else fragment.hideProgressBar()
    }

    /**
     * Each path calls callback once: the early returns for no activity, no connection or no image
     * file, and otherwise after the upload's response is handled.
     */
    fun shareModel(title: String?, modelByteArray: ByteArray, screenshotByteArray: ByteArray, callback: () -> Unit) {
        if (fragment.activity == null) {
            callback.invoke()
            return
        }

        if (!Utils.isConnected(fragment.context)) {
            Utils.showSnackbar(fragment.activity, fragment.getString(R.string.msg_no_internet_connection), null, null)
            callback.invoke()
            return
        }

        val imageFile = fragment.boxModelFile?.imageFile?.target
        if (imageFile == null) {
            Utils.showSnackbar(fragment.activity, fragment.getString(R.string.msg_share_failed), null, null)
            callback.invoke()
            return
        }

        // Sends the existing server token plus the source image's checksum, last-modified value
        // and converted photo; the image's target was null-checked above.
        ApiService.upload(fragment.activity!!, title, modelByteArray, screenshotByteArray, fragment.boxModelFile!!.serverToken, fragment.boxModelFile!!.imageFile?.target?.checksum, fragment.boxModelFile!!.imageFile?.target?.lastModified, fragment.boxModelFile!!.imageFile?.target!!.convertedPhoto) { response, code, _ ->
            if (response != null) {
                // On success the share URL, text, GLB and thumbnail URLs and the new server token
                // are stored, the user email is filled only when empty, the model is saved through
                // boxModel.put, and the link is shared on the UI thread.
                fragment.boxModelFile!!.shareUrl = response.htmlUrl
                fragment.boxModelFile!!.shareText = title
                fragment.boxModelFile!!.glbUrl = response.glbUrl
                fragment.boxModelFile!!.thumbnailUrl = response.thumbnailUrl
                fragment.boxModelFile!!.serverToken = response.fileToken
                if (StringUtils.isEmpty(fragment.boxModelFile!!.userEmail)) {
                    fragment.boxModelFile!!.userEmail = SharedProperties.getString(fragment.activity!!, "email")
                }
                fragment.boxModel.put(fragment.boxModelFile!!)
                fragment.activity?.runOnUiThread {
                    fragment.shareLink(response.htmlUrl)
                }
            } else {
                // The rate-limit code gets an error dialog with email addresses linkified; any
                // other failure gets a snackbar with a retry action.
                if (code == Constants.RESPONSE_CODE_UPLOAD_LIMIT_RATE_REACHED) {
                    val text = SpannableString(fragment.getString(R.string.msg_reached_upload_limit))
                    Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES)
                    Utils.showErrorDialog(fragment.activity, text)
                } else
                    fragment.activity?.runOnUiThread {
                        Utils.showSnackbar(fragment.activity, fragment.getString(R.string.msg_share_failed), fragment.activity!!.getString(R.string.button_retry)) {
                            fragment.parent?.enableShareButton(false)
                            // Retry disables the share button, shows progress and calls shareModel
                            // again with a callback that undoes both; the outer callback has
                            // already run by then.
                            showProgressBar()
                            shareModel(title, modelByteArray, screenshotByteArray) {
                                fragment.parent?.enableShareButton(true)
                                fragment.hideProgressBar()
                            }
                        }
                    }
            }
            // Runs for success and failure alike, after their UI work is queued.
            callback.invoke()
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun restoreModelSettings(depthLevel: Int, blurLevel: Int) {
        Log.i("Settings", "depthLevel=$depthLevel blurLevel=$blurLevel")
        // Page levels are mapped to seek-bar progress by Utils; a seek bar not found in the
        // activity is skipped.
        fragment.activity?.findViewById<SeekBar>(R.id.depthSeekBar)?.progress = Utils.convertDepthFromJSLevel(depthLevel)
        fragment.activity?.findViewById<SeekBar>(R.id.blurSeekBar)?.progress = Utils.convertBlurFromJSLevel(blurLevel)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun showProgressBar() {
        fragment.showProgressBar()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun hideProgressBar() {
        fragment.hideProgressBar()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun showShingle(errorCode: String) {
        fragment.showShingle(errorCode)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun hideShingle() {
        fragment.hideShingle()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun onNonOriginalGoogleCameraDetected() {
        fragment.onNonOriginalGoogleCameraDetected()
    }

    fun uploadDepthMap(fileNamePrefix: String?) {
        // The prefix is saved before the page is asked, because the page's answer arrives later
        // through uploadFile.
        this.fileNamePrefix = fileNamePrefix
        fragment.activity?.runOnUiThread {
            webView.loadUrl("javascript:uploadDepthMap()")
        }
    }
    fun downloadGIF(fileNamePrefix: String?) {
        this.fileNamePrefix = fileNamePrefix
        fragment.activity?.runOnUiThread {
            webView.loadUrl("javascript:generateGif()")
        }
    }
    fun downloadVideo(fileNamePrefix: String?) {
        this.fileNamePrefix = fileNamePrefix
        fragment.activity?.runOnUiThread {
            webView.loadUrl("javascript:generateVideo()")
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun uploadFile(base64Str: String, contentType: String, filename: String) {
        // Progress and the white shingle are hidden before any check, so the UI is cleared even
        // when the context is gone or saving fails.
        fragment.hideProgressBar()
        fragment.hideWhiteShingle()
        if (fragment.context == null) return
        try {
            val saveArray = Base64.decode(base64Str, Base64.DEFAULT)
            // Example: "download.gif" with prefix "photo1" becomes "photo1.gif"; every occurrence
            // is replaced, ignoring case.
            val save = filename.replace(defaultFileName, fileNamePrefix ?: defaultFileName, true)
            val path: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
            val baseDir = File(path).canonicalFile
            // Canonical paths resolve ".." segments, so the result must lie strictly inside
            // Downloads; a name such as "../x" throws here and ends in the catch below.
            val file = File(baseDir, save).canonicalFile
            if (!file.path.startsWith(baseDir.path + File.separator)) {
                throw IllegalArgumentException("Invalid file name: $filename")
            }
            // An existing file with the same name is removed before writing.
            if (file.exists()) file.delete()

            FileOutputStream(file).use { it.write(saveArray) }

            val fileUri = FileProvider.getUriForFile(fragment.context!!, AUTHORITY, file)
            // ACTION_SEND with the stream extra and the read grant lets the receiving app open the
            // content URI.
            val target = Intent(Intent.ACTION_SEND)
            target.type = contentType
            target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            target.putExtra(Intent.EXTRA_STREAM, fileUri)
            target.setDataAndType(fileUri, contentType)
            fragment.context!!.startActivity(target)
        } catch (e: Exception) {
            // Any exception, including a rejected file name, only shows a snackbar.
            Utils.showSnackbar(fragment.activity, fragment.context!!.getString(R.string.msg_failed_to_download_file), null, null)
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun updateDepthMap(depthMapBase64Str: String, mime: String, orientation: Int, duration: Long) {
        // Runs off the calling thread on AsyncTask's executor; exceptions thrown here are not
        // caught.
        AsyncTask.execute {
            val localToken = fragment.boxModelFile!!.localToken!!
            val file = Utils.getModelFile(fragment.context, localToken)
            val jsonObject = FileReader(file).use { gson.fromJson(it, ImageData::class.java) }
            // Only the JPEG data-URL prefix is stripped, leaving the bare Base64 payload; any
            // other prefix is stored as sent.
            jsonObject.depthMap.data = depthMapBase64Str.replace("data:image/jpeg;base64,", "")
            jsonObject.depthMap.mime = mime
            jsonObject.depthMap.orientation = orientation

            fragment.activity?.openFileOutput(localToken + Constants.EXTENSION_GLB, Context.MODE_PRIVATE)?.use {
                it.write(gson.toJson(jsonObject).toByteArray())
            }

            // send event to Firebase Analytics
            if (fragment.activity?.applicationContext != null) {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(fragment.activity?.applicationContext!!)
                val bundle = Bundle()
                // Duration is not stored in the model; it is only logged, under both event names,
                // with the same bundle.
                bundle.putLong("duration", duration)
                firebaseAnalytics.logEvent("convert_api_response", bundle)
                firebaseAnalytics.logEvent("convert_api_req_res", bundle)
            }
        }
    }
}
