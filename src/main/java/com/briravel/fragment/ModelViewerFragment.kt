/*
 * Shows one gallery entry as a 3D model inside a WebView: it loads a bundled HTML page, then
 * passes model data to that page through a JavaScript bridge object. The nested StateController
 * records the Created, Visible and Invisible lifecycle signals and starts load only after both
 * Created and Visible have been seen; going Invisible blanks the page and clears the overlays.
 * When the page finishes loading, the entry at `index` in `gallery` takes one of four paths: a
 * stored local model, conversion from a source image (possibly through a remote API), a remote GLB
 * URL, or nothing. Each loader returns an error code string or null, and a non-null code replaces
 * the WebView with an error shingle. The conversion paths save the updated ModelFile and ImageFile
 * to ObjectBox and write model and thumbnail files named by a fresh random UUID token.
 */
package com.briravel.fragment

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.briravel.BuildConfig
import com.briravel.Constants
import com.briravel.ErrorCode
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.SharedVariables
import com.briravel.activity.ModelViewerActivity
import com.briravel.box.ObjectBox
import com.briravel.box.model.ImageFile
import com.briravel.box.model.ModelFile
import com.briravel.js.JavaScriptInterface
import com.briravel.reader.ImageData
import com.briravel.reader.ImageDataReader
import com.briravel.service.ApiService
import com.briravel.util.ImageNormalizer
import com.briravel.util.Profiler
import com.briravel.util.ProfilerMarkers
import com.briravel.util.Utils
import com.briravel.viewmodel.ModelViewerViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import io.objectbox.Box
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.logging.Logger
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils

/**
 * `gallery` must hold an entry at `index` by the time the page finishes loading, because
 * onPageFinished reads `gallery[index]` without a bounds check.
 */
class ModelViewerFragment : Fragment() {
    private var LOGGER = Logger.getLogger(ModelViewerFragment::class.java.getSimpleName())
    /**
     * The controller only stores this reference while the fragment is being built; it calls back
     * into load, jsInterface, parent and the hide helpers later, when states change.
     */
    private val stateController: ModelViewerFragment.StateController = ModelViewerFragment.StateController(this)

    /**
     * Global name under which addJavascriptInterface exposes the bridge object to scripts in the
     * loaded page.
     */
    private val JS_INTERFACE_NAME: String = "JsInterface"
    /**
     * Loaded when the build's MODEL_ENGINE equals the GLB constant; viewer.html is loaded in every
     * other case, including a null engine.
     */
    private val INDEX_PAGE_MODEL_GLB: String = "file:///android_asset/index.html"
    private val INDEX_PAGE_MODEL_JSON: String = "file:///android_asset/viewer.html"
    /**
     * Starts as the empty list set in init, so a caller has to assign real entries before the
     * fragment becomes visible.
     */
    var gallery: List<ModelFile>
    val boxModel: Box<ModelFile>
    /**
     * Together with boxModel, this box saves an entry and its linked ImageFile after a conversion
     * or download.
     */
    var boxImage: Box<ImageFile> = ObjectBox.boxStore.boxFor(ImageFile::class.java)

    private var viewModel: ModelViewerViewModel? = null
    var parent: ModelViewerActivity? = null
        private set
    /**
     * A new bridge is built on every load; until the first load this is null, and every
     * `jsInterface?.` call does nothing.
     */
    var jsInterface: JavaScriptInterface? = null
    /**
     * The entry most recently handed to the page; shareLink and getNameOfCurrentFile read it.
     */
    var boxModelFile: ModelFile? = null
    /**
     * Kept so the Invisible state can dismiss the snackbar; set back to null when the user taps
     * its button.
     */
    var gcDetectedSnackbar: Snackbar? = null
    var index: Int = 0
    var path: String? = null

    init {
        gallery = ArrayList<ModelFile>()
        boxModel = ObjectBox.boxStore.boxFor(ModelFile::class.java)
    }

    companion object {
        fun newInstance(): ModelViewerFragment {
            return ModelViewerFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_model_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * If Visible was already recorded before the activity was created, this Created signal is the
     * call that starts load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ModelViewerViewModel::class.java)
        stateController.changeState(ModelViewerFragment.StateController.State.Created)
    }

    /**
     * The pager's visibility hint drives the state machine; each later Visible signal reloads the
     * page once Created has been recorded.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            stateController.changeState(ModelViewerFragment.StateController.State.Visible)
        } else {
            stateController.changeState(ModelViewerFragment.StateController.State.Invisible)
        }
    }

    /**
     * Clears any shingle and hides the more-options button, sets up a fresh bridge and WebView
     * client, then loads the index page; the model itself is chosen only in onPageFinished.
     */
    private fun load() {
        hideShingle()
        if (parent != null) {
            parent!!.hideMoreOptionsButton()
        }
        // This is a static WebView switch, so it affects every WebView in the process, and it is
        // on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        // If the fragment view has not been created, nothing below runs and no page is loaded.
        val webView = view?.findViewById<WebView>(R.id.webView)
        if (webView != null) {
            // The bridge is added before loadUrl because objects injected with
            // addJavascriptInterface become visible to the page only on the next load.
            jsInterface = JavaScriptInterface(this, webView)
            webView.getSettings().setJavaScriptEnabled(true)
            webView.getSettings().setAllowFileAccess(true)
            webView.getSettings().setAllowFileAccessFromFileURLs(true)
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true)
            // Cache and history are cleared so that each load starts from a fresh copy of the
            // index page.
            webView.clearCache(true)
            webView.clearHistory()
            webView.addJavascriptInterface(jsInterface!!, JS_INTERFACE_NAME)

            showProgressBar()
            // This marker is ended in onPageFinished, so it measures only the time taken to load
            // the index page.
            Profiler.start(ProfilerMarkers.loadingIndexHtmlMarker)
            webView.setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // The page-finished event for Constants.BLANK_URL is ignored, so blanking the
                    // view neither restarts model selection nor closes the profiler marker.
                    if (android.text.TextUtils.equals(url, Constants.BLANK_URL)) {
                        return
                    }
                    Profiler.end(ProfilerMarkers.loadingIndexHtmlMarker)
                    val currentFile: ModelFile = gallery[index]
                    val editorMode: Boolean
                    val message: String?
                    when {
                        currentFile.localToken != null -> {
                            message = loadLocalModel(currentFile)
                            editorMode = currentFile.serverToken != null
                        }
                        // This branch may return null right away while conversion goes on in a
                        // background task or an API callback, so a null here does not mean the
                        // model is already shown.
                        currentFile.imageFile?.target?.path != null -> {
                            message = loadModelFromImage(currentFile)
                            editorMode = currentFile.serverToken != null
                        }
                        currentFile.glbUrl != null -> {
                            message = loadRemoteModel(currentFile)
                            editorMode = true
                        }
                        else -> {
                            editorMode = true
                            message = null
                        }
                    }

                    switchEditorMode(editorMode)
                    // Unshare controls follow serverToken alone, whatever the loading path
                    // returned.
                    if (currentFile.serverToken != null) {
                        parent?.showUnshareButton()
                        parent?.enableUnshareButton(true)
                    } else {
                        parent?.hideUnshareButton()
                    }
                    // An entry with a token whose source image can no longer be read gets the
                    // deleted overlay, and the more-options button stays hidden from the start of
                    // load. An entry without tokens always clears the overlay and shows more
                    // options unless there is an error.
                    if (currentFile.localToken != null || currentFile.serverToken != null) {
                        if (Utils.canReadSourceImage(currentFile)) {
                            hideDeletedIcon()
                            run {
                                if (message == null) {
                                    parent?.showMoreOptionsButton()
                                }
                            }
                        } else {
                            showDeletedIcon()
                        }
                    } else {
                        hideDeletedIcon()
                        if (message == null) {
                            parent?.showMoreOptionsButton()
                        }
                    }

                    // stop total latency marker
                    Profiler.end(ProfilerMarkers.totalImageProcessingLatencyMarker)
                    Profiler.print()
                    // NO_INTERNET_CONNECTION is shown as a plain translated message; every other
                    // code is shown as its raw code text in the error shingle.
                    if (message != null) {
                        if (ErrorCode.NO_INTERNET_CONNECTION == message) { // no connection has its own message
                            showSimpleShingle(
                                getString(R.string.internet_connection_required_for_conversion)
                            )
                        } else {
                            showShingle(message)
                        }
                    }
                }
            })
            if (BuildConfig.MODEL_ENGINE != null && BuildConfig.MODEL_ENGINE!! == Constants.MODEL_ENGINE_GLB) {
                webView.loadUrl(INDEX_PAGE_MODEL_GLB)
            } else {
                webView.loadUrl(INDEX_PAGE_MODEL_JSON)
            }
        }
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread, and nothing happens when
     * there is no activity. true hides the tune panel and disables the tune button; false only
     * re-enables the button and leaves the panel as it is.
     */
    private fun switchEditorMode(mode: Boolean) {
        activity?.runOnUiThread {
            if (mode) {
                parent?.hideTunePanel()
                parent?.enableTuneButton(false)
            } else {
                parent?.enableTuneButton(true)
            }
        }
    }

    /**
     * Returns null either when the model was handed to the page or when work was started
     * asynchronously; otherwise it returns an ErrorCode string for onPageFinished to show.
     */
    private fun loadModelFromImage(modelFile: ModelFile): String? {
        // When the entry already has both remote URLs, the converted model is downloaded and the
        // source image is not read at all.
        if (modelFile.glbUrl != null && modelFile.thumbnailUrl != null) {
            // A failed download shows its error code; the executor ends once its one task is done.
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(Runnable {
                try {
                    continueLoadModelFromRemote(modelFile)
                } catch (ex: Exception) {
                    activity?.runOnUiThread { showShingle(ErrorCode.LOAD_REMOTE_MODEL_GENERIC_ERROR) }
                }
            })
            executor.shutdown()
            return null
        }
        val path = modelFile.imageFile?.target?.path
        val fileUri = Uri.fromFile(File(path))
        /**
         * Opening file stream
         */
        val inputStream: InputStream
        try {
            // A missing context, a null stream and any exception all map to the same generic JPEG
            // error code.
            inputStream = context?.contentResolver?.openInputStream(fileUri)
                ?: return ErrorCode.LOAD_FROM_JPEG_GENERIC_ERROR
        } catch (ex: Exception) {
            return ErrorCode.LOAD_FROM_JPEG_GENERIC_ERROR
        }
        val imageData = ImageData()
        // is2D is seeded from the image's shouldConvertTo3D flag (false when no image is linked)
        // before the reader runs; the API branch below tests whatever value it holds after reading
        // and normalizing.
        imageData.is2D = modelFile.imageFile?.target?.shouldConvertTo3D ?: false
        // `use` closes the buffered stream, and closing it also closes the underlying inputStream.
        BufferedInputStream(inputStream).use { ImageDataReader.read(it, imageData) }
        ImageNormalizer.normalize(imageData, Constants.IMAGE_NORMALIZE_LINES)
        // 2D images are converted through the API
        if (imageData.is2D) {
            // Connectivity is checked before uploading, so an offline device gets the dedicated
            // no-internet message instead of a failed request.
            if (!Utils.isConnected(context)) {
                return ErrorCode.NO_INTERNET_CONNECTION
            }
            val reqStartTime = System.currentTimeMillis()
            // On a non-empty token, the color bytes are dropped and the depth map is switched to a
            // URL reference with mime "image/url" before serializing. The measured duration runs
            // from just before the request to the callback, and both analytics events carry the
            // same bundle. On failure, an error dialog is shown; when it is closed, the page is
            // blanked and the activity finishes.
            ApiService.convert(context, imageData.colorImage.binaryData) { token, error ->
                if (StringUtils.isNotEmpty(token)) {
                    val reqEndTime = System.currentTimeMillis()
                    imageData.colorImage.binaryData = null
                    imageData.depthMap.url = Utils.constructUrl(token)
                    imageData.depthMap.mime = "image/url"
                    continueLoadModelFromImage(fileUri, modelFile, imageData)?.let { showShingle(it) }
                    if (activity?.applicationContext != null) {
                        val reqBundle = Bundle()
                        reqBundle.putLong("duration", reqEndTime - reqStartTime)
                        FirebaseAnalytics.getInstance(activity?.applicationContext!!)
                            .logEvent("convert_api_request", reqBundle)
                        FirebaseAnalytics.getInstance(activity?.applicationContext!!)
                            .logEvent("convert_api_req_res", reqBundle)
                    }
                } else {
                    Log.i("ERROR", error ?: "Failed to convert 2d image")
                    if (activity != null) {
                        Utils.showErrorDialog(
                            activity,
                            activity!!.getString(R.string.failed_to_convert),
                            error
                        ) {
                            jsInterface?.loadBlank()
                            parent?.finish()
                        }
                    }
                }
            }
            // null is returned while the conversion is still pending, so onPageFinished treats the
            // entry as having no error; any later failure arrives through the callback's dialog or
            // shingle.
            return null
        }
        // For images that are not converted, both depth and color data must be present. Depth is
        // checked first, so an image missing both reports NO_DEPTH_DATA.
        if (imageData.depthMap.data == null) {
            return ErrorCode.NO_DEPTH_DATA
        }
        if (imageData.colorImage.data == null) {
            return ErrorCode.NO_COLOR_IMAGE_DATA
        }
        return continueLoadModelFromImage(fileUri, modelFile, imageData)
    }

    /**
     * Runs on the executor thread. Any exception, including a failed download, goes to the
     * caller's catch, which shows LOAD_REMOTE_MODEL_GENERIC_ERROR. The GLB is read fully into
     * memory and saved under a new UUID token with the GLB extension.
     */
    private fun continueLoadModelFromRemote(modelFile: ModelFile) {
        val glbBytes: ByteArray = IOUtils.toByteArray(URL(modelFile.glbUrl))
        val localToken: String = UUID.randomUUID().toString()
        activity?.let {
            it.openFileOutput(localToken + Constants.EXTENSION_GLB, 0)
        }?.use {
            it.write(glbBytes)
        }
        modelFile.localToken = localToken
        modelFile.userEmail = SharedProperties.getString(activity!!, "email")
        // After these puts the entry has a localToken, so the next load takes the local-model
        // branch in onPageFinished instead of downloading again.
        modelFile.imageFile?.target?.depthExists = true
        modelFile.imageFile?.target?.shouldConvertTo3D = false
        boxModel.put(modelFile)
        boxImage.put(modelFile.imageFile?.target!!)
        boxModelFile = modelFile
        // The thumbnail is saved under the same token with the JPEG extension, and the page
        // receives the paths that Utils resolves for that token.
        val thumbnailBytes: ByteArray? = IOUtils.toByteArray(URL(modelFile.thumbnailUrl))
        thumbnailBytes?.let {
            activity?.let {
                it.openFileOutput(localToken + Constants.EXTENSION_JPEG, 0)
            }?.use {
                it.write(thumbnailBytes!!)
            }
            Log.d("THUMBNAIL_GENERATOR", "thumbnail generated for token=${modelFile.localToken}")
        } ?: run {
            Log.d("THUMBNAIL_GENERATOR", "cannot generate thumbnail for token=${modelFile.localToken}")
        }
        jsInterface?.loadJson(Utils.getModelFile(context, modelFile.localToken), Utils.getModelThumbnail(context, modelFile.localToken))
    }

    /**
     * Called synchronously from loadModelFromImage, and from the conversion API callback, which
     * shows any returned code itself. The Gson JSON of the image data is written under a new token
     * plus Constants.EXTENSION_GLB, the entry is saved exactly as in the remote path, and the
     * thumbnail is generated from the source image. Returns null once the page has been given the
     * model.
     */
    internal fun continueLoadModelFromImage(
        fileUri: Uri,
        modelFile: ModelFile,
        imageData: ImageData
    ): String? {
        /**
         * Modify and set model
         */
        val jsonString: String? = try {
            Gson().toJson(imageData)
        } catch (ex: Exception) {
            return ErrorCode.LOAD_FROM_JPEG_JSON_SERIALIZATION_ERROR
        }

        // A null serialization result maps to the generic JPEG error, not to the serialization
        // error used for exceptions.
        if (jsonString == null) {
            return ErrorCode.LOAD_FROM_JPEG_GENERIC_ERROR
        }
        val localToken = UUID.randomUUID().toString()
        activity?.let {
            it.openFileOutput(localToken + Constants.EXTENSION_GLB, 0)
        }?.use {
            it.write(jsonString.toByteArray())
        }
        modelFile.localToken = localToken
        modelFile.userEmail = SharedProperties.getString(activity!!, "email")
        modelFile.imageFile?.target?.depthExists = true
        modelFile.imageFile?.target?.shouldConvertTo3D = false
        boxModel.put(modelFile)
        boxImage.put(modelFile.imageFile?.target!!)
        boxModelFile = modelFile
        val thumbnailBytes: ByteArray? = Utils.generateThumbnail(context, fileUri)
        thumbnailBytes?.let {
            activity?.let {
                it.openFileOutput(localToken + Constants.EXTENSION_JPEG, 0)
            }?.use {
                it.write(thumbnailBytes!!)
            }
            Log.d("THUMBNAIL_GENERATOR", "thumbnail generated for token=${modelFile.localToken}")
        } ?: run {
            Log.d("THUMBNAIL_GENERATOR", "cannot generate thumbnail for token=${modelFile.localToken}")
        }
        jsInterface?.loadJson(Utils.getModelFile(context, modelFile.localToken), Utils.getModelThumbnail(context, modelFile.localToken))
        return null
    }

    /**
     * Rebuilds a missing thumbnail from the source image when that image is still readable, then
     * always passes the stored model and thumbnail path to the page and returns null. If the
     * thumbnail cannot be rebuilt, the page still gets the unreadable path.
     */
    private fun loadLocalModel(modelFile: ModelFile): String? {
        boxModelFile = modelFile
        val modelFileJson = Utils.getModelFile(context, modelFile.localToken)
        val thumbnailPath = Utils.getModelThumbnail(context, modelFile.localToken)
        if (!Utils.canReadThumbnail(thumbnailPath)) {
            if (Utils.canReadSourceImage(modelFile)) {
                val path = modelFile.imageFile?.target?.path
                val fileUri = Uri.fromFile(File(path))

                val thumbnailBytes: ByteArray? = Utils.generateThumbnail(context, fileUri)
                thumbnailBytes?.let {
                    activity?.let {
                        it.openFileOutput(modelFile.localToken + Constants.EXTENSION_JPEG, 0)
                    }?.use {
                        it.write(thumbnailBytes!!)
                    }
                }
                Log.d("THUMBNAIL_GENERATOR", "thumbnail generated for token=${modelFile.localToken}")
            } else {
                Log.d("THUMBNAIL_GENERATOR", "cannot read source image, thumbnail generation skipped for token=${modelFile.localToken}")
            }
        }

        jsInterface?.loadJson(modelFileJson, thumbnailPath)
        return null
    }

    /**
     * URLs go straight to the page and nothing is stored locally; a null or empty glbUrl returns
     * LOAD_REMOTE_MODEL_GENERIC_ERROR.
     */
    private fun loadRemoteModel(modelFile: ModelFile): String? {
        val fileUrl = modelFile.glbUrl
        val thumbnailUrl = modelFile.thumbnailUrl
        if (StringUtils.isNotEmpty(fileUrl)) {
            boxModelFile = modelFile
            jsInterface?.loadJson(fileUrl!!, thumbnailUrl!!)
            return null
        }
        return ErrorCode.LOAD_REMOTE_MODEL_GENERIC_ERROR
    }

    /**
     * Shows progress and disables the share button, then asks the page to export the model as GLB
     * under the given title.
     */
    fun share(title: String) {
        showProgressBar()
        parent?.enableShareButton(false)
        jsInterface?.exportGLB(true, title)
    }

    /**
     * Opens the system chooser with the URL as plain text, then turns on editor mode. The unshare
     * button is shown only when the current entry has a serverToken. The analytics item_id is the
     * URL's "id" query parameter: a query of id=abc logs "abc", and a URL without one logs null.
     */
    fun shareLink(shareUrl: String?) {
        if (activity == null || shareUrl == null) {
            return
        }
        ShareCompat.IntentBuilder.from(activity!!).setType("text/plain")
            .setChooserTitle(R.string.msg_choose_app).setText(shareUrl).startChooser()
        switchEditorMode(true)
        if (boxModelFile?.serverToken != null) {
            SharedVariables.shareUrl = shareUrl
            parent?.showUnshareButton()
            parent?.enableUnshareButton(true)
        }
        // Fire an analytics event for this action
        if (context != null) {
            val id = Uri.parse(shareUrl).getQueryParameter("id")
            val eventBundle = Bundle()
            eventBundle.putString("item_id", id)
            eventBundle.putString("email", SharedProperties.getString(context!!, "email"))
            FirebaseAnalytics.getInstance(context!!)
                .logEvent("share", eventBundle)
        }
    }

    /**
     * These show and hide helpers look up the view on the calling thread and change its visibility
     * on the UI thread; with no view or no activity they have no effect.
     */
    fun showProgressBar() {
        val progressBar = getView()?.findViewById<LottieAnimationView>(R.id.progressBar2)
        activity?.runOnUiThread {
            progressBar?.visibility = View.VISIBLE
        }
    }

    fun hideProgressBar() {
        val progressBar = getView()?.findViewById<LottieAnimationView>(R.id.progressBar2)
        activity?.runOnUiThread {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * The white shingle covers the viewer while an upload, GIF or video export runs in the page.
     */
    fun showWhiteShingle() {
        val progressBar = view?.findViewById<View>(R.id.white_shingle)
        activity?.runOnUiThread {
            progressBar?.visibility = View.VISIBLE
        }
    }

    fun hideWhiteShingle() {
        val progressBar = view?.findViewById<View>(R.id.white_shingle)
        activity?.runOnUiThread {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * The deleted state fades the WebView to half transparency and shows the icon; unlike the
     * progress helpers, this changes views directly, so it has to run on the UI thread.
     */
    fun showDeletedIcon() {
        val webView = view?.findViewById<WebView>(R.id.webView)
        webView?.alpha = Constants.TRANSPARENCY_HALF

        val deletedIcon = view?.findViewById<RelativeLayout>(R.id.icon_deleted)
        deletedIcon?.visibility = View.VISIBLE
    }

    fun hideDeletedIcon() {
        val webView = view?.findViewById<WebView>(R.id.webView)
        webView?.alpha = Constants.TRANSPARENCY_NONE

        val deletedIcon = view?.findViewById<RelativeLayout>(R.id.icon_deleted)
        deletedIcon?.visibility = View.GONE
    }

    /**
     * Shows the error shingle with the given error code.
     */
    fun showShingle(errorCode: String) {
        // Share, unshare and tune are all disabled here, but hideShingle re-enables only share;
        // unshare and tune come back only when a later onPageFinished sets them again.
        view?.findViewById<View>(R.id.webView)?.visibility = View.GONE
        view?.findViewById<View>(R.id.viewer_shingle)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.viewer_shingle_error_code)?.text = errorCode
        parent?.enableShareButton(false)
        parent?.enableUnshareButton(false)
        parent?.enableTuneButton(false)
        // Hide progress bar and delete icon
        hideProgressBar()
        hideDeletedIcon()
        // Fire an analytics event
        if (context != null) {
            val eventBundle = Bundle()
            eventBundle.putString("error_code", errorCode)
            eventBundle.putString("device_manufacturer", Build.MANUFACTURER)
            eventBundle.putString("device_model", Build.MODEL)
            FirebaseAnalytics.getInstance(context!!)
                .logEvent("error_shingle", eventBundle)
        }
    }

    /**
     * Called to show a simple shingle without any dialog.
     */
    fun showSimpleShingle(message: String) {
        // The same simple_shingle id is both made visible and given the text, so that view has to
        // be a TextView.
        view?.findViewById<View>(R.id.webView)?.visibility = View.GONE
        view?.findViewById<View>(R.id.simple_shingle)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.simple_shingle)?.text = message
        parent?.enableShareButton(false)
        parent?.enableUnshareButton(false)
        parent?.enableTuneButton(false)
        // Hide progress bar and delete icon
        hideProgressBar()
        hideDeletedIcon()
        // Fire an analytics event
        if (context != null) {
            val eventBundle = Bundle()
            eventBundle.putString("message", message)
            eventBundle.putString("device_manufacturer", Build.MANUFACTURER)
            eventBundle.putString("device_model", Build.MODEL)
            FirebaseAnalytics.getInstance(context!!)
                .logEvent("simple_shingle", eventBundle)
        }
    }

    /**
     * Called at the start of each load and on Invisible, so a stale error from the previous entry
     * never covers the new one.
     */
    fun hideShingle() {
        view?.findViewById<View>(R.id.webView)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.viewer_shingle)?.visibility = View.GONE
        view?.findViewById<View>(R.id.simple_shingle)?.visibility = View.GONE
        parent?.enableShareButton(true)
    }

    /**
     * The property's setter is private, so this is the only way to set the parent; without it,
     * every `parent?.` call is skipped.
     */
    fun setParent(activity: ModelViewerActivity) {
        parent = activity
    }

    /**
     * A duration of Int.MAX_VALUE keeps the snackbar up until the user taps "got it" or the
     * Invisible state dismisses it. The warning is logged under the same "error_shingle" event
     * name as real errors, told apart only by its code.
     */
    fun onNonOriginalGoogleCameraDetected() {
        gcDetectedSnackbar = Utils.showSnackbar(
            activity,
            getString(R.string.google_camera_advise),
            getString(R.string.button_got_it),
            View.OnClickListener {
                gcDetectedSnackbar = null
            },
            Int.MAX_VALUE,
            Constants.SNACKBAR_MAX_LINES
        )
        // Fire an analytics event
        if (context != null) {
            val eventBundle = Bundle()
            eventBundle.putString("error_code", ErrorCode.NON_ORIGINAL_GOOGLE_CAMERA_WARN)
            eventBundle.putString("device_manufacturer", Build.MANUFACTURER)
            eventBundle.putString("device_model", Build.MODEL)
            FirebaseAnalytics.getInstance(context!!)
                .logEvent("error_shingle", eventBundle)
        }
    }

    private fun hideGcDetectedSnackBar() {
        gcDetectedSnackbar?.dismiss()
    }

    /**
     * Like downloadGIF and downloadVideo, this covers the viewer with the white shingle and
     * progress bar, then hands the work to the page.
     */
    fun uploadDepthMap(fileNamePrefix: String) {
        showWhiteShingle()
        showProgressBar()
        jsInterface?.uploadDepthMap(fileNamePrefix)
    }

    fun downloadGIF(fileNamePrefix: String?) {
        showWhiteShingle()
        showProgressBar()
        jsInterface?.downloadGIF(fileNamePrefix)
    }

    fun downloadVideo(fileNamePrefix: String?) {
        showWhiteShingle()
        showProgressBar()
        jsInterface?.downloadVideo(fileNamePrefix)
    }

    /**
     * Builds the name from the image path's last segment without its extension; for example,
     * .../DCIM/IMG_1.jpg gives "IMG_1" and /dir.v2/file gives "file". A path with no slash, or
     * only a leading one, gives no name. The fallbacks are then the localToken, then the share
     * URL's id parameter (returned as is, so it may be null), and finally "image".
     */
    fun getNameOfCurrentFile(): String? {
        var name: String? = null
        val model = boxModelFile
        val path = model?.imageFile?.target?.path
        if (path != null) {
            val slash = path.lastIndexOf("/")
            if (slash > 0) {
                val dot = path.lastIndexOf(".")
                name = if (dot > 0 && dot > slash) {
                    path.substring(slash + 1, dot)
                } else {
                    path.substring(slash + 1)
                }
            }
        }
        if (name == null) {
            name = model?.localToken
        }
        if (name == null) {
            if (model?.shareUrl != null) {
                return Uri.parse(model?.shareUrl).getQueryParameter("id")
            }
        }
        return name ?: "image"
    }

    /**
     * Created is never removed once added, while Visible and Invisible replace each other in the
     * set. So the sequence Created, Visible, Invisible, Visible calls load twice: once when
     * Visible first arrives and again on the second Visible.
     */
    class StateController(val fragment: ModelViewerFragment) {
        private var LOGGER = Logger.getLogger(ModelViewerFragment.StateController::class.java.getSimpleName())

        private val states: MutableSet<ModelViewerFragment.StateController.State> =
            HashSet<ModelViewerFragment.StateController.State>()

        enum class State {
            Created, Visible, Invisible
        }

        /**
         * Invisible also blanks the page, hides the tune panel, shingles and snackbar, so content
         * from a page the user swiped away does not linger.
         */
        fun changeState(state: ModelViewerFragment.StateController.State) {
            states.add(state)

            LOGGER.info(state.toString())

            if (state === ModelViewerFragment.StateController.State.Visible) {
                states.remove(ModelViewerFragment.StateController.State.Invisible)
            } else if (state === ModelViewerFragment.StateController.State.Invisible) {
                states.remove(ModelViewerFragment.StateController.State.Visible)
                fragment.jsInterface?.loadBlank()
                fragment.parent?.hideTunePanel()
                fragment.hideShingle()
                fragment.hideGcDetectedSnackBar()
            }

            // Load only once the fragment is both created and visible
            if ((state === ModelViewerFragment.StateController.State.Created || state === ModelViewerFragment.StateController.State.Visible) && states.contains(
                    ModelViewerFragment.StateController.State.Created
                ) && states.contains(ModelViewerFragment.StateController.State.Visible)
            ) {
                // For example, if Visible arrives before Created, nothing loads on Visible, and
                // the later Created signal triggers the load.
                fragment.load()
            }
        }
    }
}
