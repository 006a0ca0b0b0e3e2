/*
 * Robolectric tests drive ModelViewerActivity against a stub server that is started fresh for each
 * test. They check what reaches the viewer's WebView, the ObjectBox store, the files on disk, and
 * the dialogs and snackbars shown. Each test builds an intent with the helpers and launches it
 * through launch, which sets up the activity and drains the main looper. Because the WebView runs
 * no page, a test calls pageLoaded before it reads the recorded loadJson call or the last
 * JavaScript URL. Work that waits on the server is awaited with idleUntil, since a single idle
 * only runs tasks already queued.
 */
package com.briravel.activity

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briravel.Constants
import com.briravel.ErrorCode
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.SharedVariables
import com.briravel.TestSupport
import com.briravel.TestSupport.MediaStoreProvider
import com.briravel.TestSupport.Photos
import com.briravel.TestSupport.idleUntil
import com.briravel.box.ObjectBox
import com.briravel.box.model.ImageFile
import com.briravel.box.model.ModelFile
import com.briravel.fragment.ModelViewerFragment
import com.briravel.model.DiscoveryData
import com.briravel.model.parcelable.TransferObject
import com.briravel.util.Utils
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.JsonParser
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stubserver.StubServer

/** Keeps every URL and script a WebView was given, so a test sees calls followed by others. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Grows for the life of the shadow in call order. loadJson searches it for the last
     * javascript:loadJson entry, because later scripts such as applyDepthLevel replace
     * lastLoadedUrl.
     */
    val urls = mutableListOf<String>()

    /**
     * Robolectric routes WebView.loadUrl with headers to this override. Calling super keeps the
     * shadow's normal recording, which lastJs reads through lastLoadedUrl.
     */
    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        urls.add(url)
        super.loadUrl(url, additionalHttpHeaders)
    }
}

/**
 * The Config line installs RecordingWebView as the shadow of every WebView, so Shadow.extract can
 * cast to it in loadJson.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWebView::class])
class ModelViewerActivityTest {
    private lateinit var server: StubServer
    /**
     * These are getters rather than stored values, so each access goes back to the current
     * application and box store.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val images get() = ObjectBox.boxStore.boxFor(ImageFile::class.java)
    private val models get() = ObjectBox.boxStore.boxFor(ModelFile::class.java)
    /**
     * The open_with, import_file and open_file intents carry this URI, and the tests pair it with
     * files registered through photo.
     */
    private val mediaUri = "content://media/external/images/media/1"

    @Before
    fun start() {
        // A daily upload limit of 1 lets only the first upload of a test through, and the share
        // test relies on that.
        server = TestSupport.startServer(dailyUploadLimit = 1)
        MediaStoreProvider.register()
    }

    @After
    fun stop() = server.stop()

    /**
     * This runs only tasks already queued on the main looper. Anything answered by the stub server
     * needs idleUntil instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Always writes the same cacheDir/photo.jpg, so a later call overwrites the earlier bytes, and
     * each call registers the file with MediaStoreProvider again.
     */
    private fun photo(bytes: ByteArray = Photos.appleOrXiaomi("Xiaomi")) =
        File(app.cacheDir, "photo.jpg").apply { writeBytes(bytes) }.also { MediaStoreProvider.files.add(it) }

    /**
     * Stores an ImageFile row whose checksum and lastModified match the file on disk. The put
     * assigns the id that a TransferObject then carries.
     */
    private fun storedImage(file: File = photo(), depth: Boolean = true) = ImageFile(path = file.path,
        checksum = Utils.calculateMd5(file.path), depthExists = depth, lastModified = file.lastModified()).also { images.put(it) }

    /**
     * The intent_type extra selects how the activity reads the rest of the extras. These tests use
     * saved_model, open_with, import_file, open_file and model_sample.
     */
    private fun intent(type: String) = Intent(app, ModelViewerActivity::class.java).putExtra("intent_type", type)

    /**
     * The tests put either a model id first or an image id second in each TransferObject, with 0
     * in the other place.
     */
    private fun savedModels(vararg objects: TransferObject) =
        intent("saved_model").putParcelableArrayListExtra("models_list", arrayListOf(*objects))

    /**
     * Holds only the last launch, so lifecycle steps such as pause and resume act on the newest
     * activity.
     */
    private lateinit var controller: ActivityController<ModelViewerActivity>

    /**
     * setup runs create, start and resume and makes the view visible, and idle then drains what
     * those steps posted. Earlier activities are not destroyed by a new launch.
     */
    private fun launch(intent: Intent): ModelViewerActivity {
        controller = Robolectric.buildActivity(ModelViewerActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    /**
     * Throws at once if the activity shows no fragment.
     */
    private val ModelViewerActivity.fragment: ModelViewerFragment get() = getCurrentFragment()!!
    private val ModelViewerActivity.webView: WebView get() = fragment.requireView().findViewById(R.id.webView)
    /**
     * Holds only the most recent URL of any kind, so a test reads it right after the action under
     * test.
     */
    private val ModelViewerActivity.lastJs: String get() = shadowOf(webView).lastLoadedUrl
    /**
     * Stays null until the fragment has sent a model, which is why tests wait on it with
     * idleUntil.
     */
    private val ModelViewerActivity.loadJson: String?
        get() = Shadow.extract<RecordingWebView>(webView).urls.lastOrNull { it.startsWith("javascript:loadJson") }

    /** The viewer page finished loading: Robolectric's WebView runs no page, so the test says so. */
    private fun ModelViewerActivity.pageLoaded(): ModelViewerActivity = apply {
        // The client receives the same callback it would get from a real page finishing
        // viewer.html.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/viewer.html")
        idle()
    }

    /** Opens a depth photo from the gallery and returns the activity with its model stored. */
    private fun openDepthPhoto(): ModelViewerActivity =
        launch(savedModels(TransferObject(0, storedImage().id, true, true))).pageLoaded()

    /**
     * The !! makes a test fail at once if the fragment has no current model.
     */
    private fun model(activity: ModelViewerActivity) = activity.fragment.boxModelFile!!

    /**
     * Parses the stored model file found through localToken. The tests read depthMap, colorImage
     * and settings from it.
     */
    private fun modelJson(activity: ModelViewerActivity) =
        JsonParser.parseString(File(Utils.getModelFile(app, model(activity).localToken)).readText()).asJsonObject

    /**
     * Returns null when the view is missing or not shown, so a hidden label never satisfies an
     * equality check.
     */
    private fun shown(activity: ModelViewerActivity, id: Int) =
        activity.findViewById<TextView>(id)?.takeIf { it.isShown }?.text?.toString()

    /**
     * Only a framework AlertDialog yields a message here. An AppCompat dialog is not a subclass of
     * it and gives null.
     */
    private fun dialogText() =
        (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.let { shadowOf(it).message.toString() }

    /**
     * Accepts either dialog kind, and idle then drains the work the click posted.
     */
    private fun pressPositive() {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            else -> (dialog as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        }.performClick()
        idle()
    }

    /**
     * Reads the private field by reflection. Right after launch, isLoading tells whether an
     * interstitial was requested.
     */
    private fun isAdLoading(activity: ModelViewerActivity) =
        (ModelViewerActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }
            .get(activity) as InterstitialAd).isLoading

    @Test
    fun depthPhotoBecomesAStoredModelShownByThePage() {
        val activity = openDepthPhoto()
        val model = model(activity)
        // Opening one image yields exactly one ModelFile row, with a model file and a non-empty
        // thumbnail named by its localToken.
        assertEquals(1, models.count())
        val glb = Utils.getModelFile(app, model.localToken)
        assertTrue(File(Utils.getModelThumbnail(app, model.localToken)).length() > 0)
        // The page is pointed at the local model and thumbnail paths built from localToken.
        assertEquals("javascript:loadJson('$glb', '${Utils.getModelThumbnail(app, model.localToken)}', false)", activity.loadJson)
        val json = modelJson(activity)
        // A depth photo keeps its depth map embedded as JPEG data, unlike the server-converted
        // case, where mime is image/url.
        assertEquals("image/jpeg", json.getAsJsonObject("depthMap").get("mime").asString)
        assertNotNull(json.getAsJsonObject("colorImage").get("data"))
        // The more-options button is visible once a model is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_more_options).visibility)
    }

    @Test
    fun unreadablePhotosShowTheirErrorCode() {
        // This JPEG carries only a maker tag and no depth data, so the error label shows
        // ErrorCode.NO_DEPTH_DATA.
        val noDepth = storedImage(photo(TestSupport.withMake(TestSupport.jpeg(), "Xiaomi")))
        val activity = launch(savedModels(TransferObject(0, noDepth.id, true, true))).pageLoaded()
        assertEquals(ErrorCode.NO_DEPTH_DATA, shown(activity, R.id.viewer_shingle_error_code))

        // A 2D photo needs the server; offline it says so.
        val flat = storedImage().apply { shouldConvertTo3D = true }.also { images.put(it) }
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network info makes the app see no connection for the rest of this
        // test.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = launch(savedModels(TransferObject(0, flat.id, true, true))).pageLoaded()
        assertEquals(app.getString(R.string.internet_connection_required_for_conversion), shown(offline, R.id.simple_shingle))
    }

    @Test
    fun flatPhotoIsConvertedThroughTheServerWithAnAdUnlessAdsAreOff() {
        // An account email is set before launch, because this photo's depth comes from the server.
        SharedProperties.setString(app, "email", "flat@mail.example")
        // A plain 320 by 240 JPEG with no depth data replaces photo.jpg.
        photo(TestSupport.jpeg(320, 240))
        // The intent has ACTION_VIEW, the media URI and no intent_type extra.
        val activity = launch(intent("open_with").setAction(Intent.ACTION_VIEW).setData(Uri.parse(mediaUri)).also { it.removeExtra("intent_type") })
        // With show_ads not yet set, an interstitial is already loading when the activity starts.
        assertTrue(isAdLoading(activity))
        activity.pageLoaded()
        // The conversion is answered by the stub server, so a single idle is not enough.
        idleUntil { activity.loadJson != null }
        val depth = modelJson(activity).getAsJsonObject("depthMap")
        assertEquals("image/url", depth.get("mime").asString)
        // After conversion, the depth map is a dm_ name ending in .jpg on the data host, not
        // embedded data.
        assertTrue(depth.get("url").asString.matches(Regex("https://data.depthviewer.example/dm_\\w+.jpg")))
        // The source ImageFile is marked as converted.
        assertTrue(images.get(model(activity).imageFile.targetId).convertedPhoto)

        SharedProperties.setBoolean(app, "show_ads", false)
        // Changing the file time makes it a new image, so this import does not reuse the earlier
        // model.
        File(app.cacheDir, "photo.jpg").setLastModified(System.currentTimeMillis() - 60000)
        // With show_ads false, no interstitial is requested.
        assertFalse(isAdLoading(launch(intent("import_file").putExtra(Intent.EXTRA_INTENT, Intent().setData(Uri.parse(mediaUri))))))
    }

    @Test
    fun remoteModelsAreShownFromTheirLinksAndCloudModelsAreDownloaded() {
        val sample = DiscoveryData("${server.url()}/a.glb", "${server.url()}/a.jpg", Constants.SHARE_URL + "a", null, 1L)
        // A model_sample entry at model_index 0 loads the sample's own glbUrl and thumbnailUrl
        // directly.
        val samples = launch(intent("model_sample").putExtra("model_index", 0)
            .putParcelableArrayListExtra("models_list", arrayListOf(sample))).pageLoaded()
        assertEquals("javascript:loadJson('${sample.glbUrl}', '${sample.thumbnailUrl}', false)", samples.loadJson)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.viewer-app.example/viewer.html?id=abc"))
        val web = launch(link.setClass(app, ModelViewerActivity::class.java)).pageLoaded()
        // A viewer link whose id query is abc maps to abc.glb and abc.jpg on the same host.
        assertEquals("javascript:loadJson('https://www.viewer-app.example/abc.glb', 'https://www.viewer-app.example/abc.jpg', false)", web.loadJson)

        // A cloud model of a photo on this phone is downloaded into the app's files.
        SharedProperties.setString(app, "email", "cloud@mail.example")
        var glbUrl: String? = null
        var thumbnailUrl: String? = null
        // This uploads model bytes and a one-byte thumbnail under title t, then takes the URLs the
        // server gives back.
        com.briravel.service.ApiService.upload(app, "t", "{\"m\":1}".toByteArray(), byteArrayOf(9), null, null, null, false) { data, _, _ ->
            glbUrl = data!!.glbUrl
            thumbnailUrl = data.thumbnailUrl
        }
        idleUntil { glbUrl != null }
        // The row has only the remote URLs and an image, and no local file yet.
        val cloud = ModelFile().apply { this.glbUrl = glbUrl; this.thumbnailUrl = thumbnailUrl; imageFile.target = storedImage() }
        models.put(cloud)
        val activity = launch(savedModels(TransferObject(cloud.id, 0, true, true))).pageLoaded()
        idleUntil { activity.loadJson != null }
        // The downloaded file holds exactly the uploaded bytes, under the localToken the row now
        // has.
        assertEquals("{\"m\":1}", File(Utils.getModelFile(app, models.get(cloud.id).localToken)).readText())

        // A cloud model that can't be downloaded shows its error code.
        val gone = ModelFile().apply { this.glbUrl = "${server.url()}/gone.glb"; this.thumbnailUrl = thumbnailUrl; imageFile.target = storedImage() }
        models.put(gone)
        // The stub server has no model at this URL, so the download fails.
        val failed = launch(savedModels(TransferObject(gone.id, 0, true, true))).pageLoaded()
        idleUntil { shown(failed, R.id.viewer_shingle_error_code) == ErrorCode.LOAD_REMOTE_MODEL_GENERIC_ERROR }
    }

    @Test
    fun importedPhotoIsReusedAndUnhiddenAndMissingIdsAreDropped() {
        val import = intent("import_file").putExtra(Intent.EXTRA_INTENT, Intent().setData(Uri.parse(mediaUri)))
        photo()
        // The import creates one model and records it in SharedVariables.importedImageModel.
        launch(import)
        val stored = models.query().build().find().single()
        // The model is hidden here so the later asserts can show that reuse clears the flag.
        stored.hidden = true
        models.put(stored)
        assertEquals(stored.id, SharedVariables.importedImageModel!!.id)

        // open_file passes the URI as a string extra rather than as an Intent.
        launch(intent("open_file").putExtra(Intent.EXTRA_INTENT, mediaUri))
        launch(import)
        // Both later launches reuse the same model instead of adding one, and they unhide it.
        assertEquals(1, models.count())
        assertFalse(models.get(stored.id).hidden)
        // A photo edited since is a new image, whose model the next import reuses.
        File(stored.imageFile.target.path!!).setLastModified(System.currentTimeMillis() - 60000)
        launch(import)
        launch(import)
        // The first of the two imports creates a second model and the next one reuses it, which
        // leaves two.
        assertEquals(2, models.count())

        // Id 999 has no stored model, so only the other entry reaches the gallery.
        val activity = launch(savedModels(TransferObject(999, 0, true, true), TransferObject(stored.id, 0, true, true)))
        assertEquals(1, activity.fragment.gallery.size)
        val missing = launch(savedModels(TransferObject(999, 0, true, true)))
        // With no model left to show, a dialog explains why, and accepting it finishes the
        // activity.
        assertEquals(app.getString(R.string.msg_photo_not_supported), dialogText())
        pressPositive()
        assertTrue(missing.isFinishing)
    }

    @Test
    fun tuneSlidersAndPageSettings() {
        val activity = openDepthPhoto()
        activity.findViewById<View>(R.id.button_open_tune_panel).let { button -> repeat(4) { button.performClick() } }
        // The hint counter reads 3 after four clicks, so not every open is counted.
        assertEquals(3, SharedProperties.getInt(app, "tap_to_focus_hint_shown_count", 0))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tune_panel).visibility)

        val depth = activity.findViewById<SeekBar>(R.id.depthSeekBar)
        depth.progress = 4
        activity.onStopTrackingTouch(depth)
        // Slider position 4 maps to page level 10 through convertDepthToJSLevel, whose table
        // levelTablesRoundTrip checks.
        assertEquals("javascript:applyDepthLevel('10')", activity.lastJs)
        // Moving the slider highlights the deeper label.
        assertEquals(app.getColor(R.color.tunePanelTextActive), activity.findViewById<TextView>(R.id.depth_label_deeper).currentTextColor)

        val js = activity.fragment.jsInterface!!
        // The page sends its settings Base64 encoded, and they are written into the model's JSON.
        js.onSettingsChanged(Base64.encodeToString("{\"depthLevel\":8,\"blurLevel\":1}".toByteArray(), Base64.DEFAULT))
        assertEquals(8, modelJson(activity).getAsJsonObject("settings").get("depthLevel").asInt)
        js.restoreModelSettings(8, 1)
        // The page levels map back to sliders: depth 8 is position 3 in 0,2,5,8,10, and blur 1 is
        // position 0 in 1,2,5,8,10.
        assertEquals(3, depth.progress)
        assertEquals(0, activity.findViewById<SeekBar>(R.id.blurSeekBar).progress)

        activity.onBackPressed()
        // Back first closes the open tune panel and leaves the activity running.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tune_panel).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shareUploadsTheModelAndOffersItsLink() {
        val settings = Base64.encodeToString("{\"depthLevel\":5}".toByteArray(), Base64.DEFAULT)
        val shot = Base64.encodeToString(TestSupport.jpeg(), Base64.DEFAULT)
        val activity = openDepthPhoto()
        // Without an email the account chooser opens first.
        activity.findViewById<View>(R.id.button_share).performClick()
        assertEquals(Constants.REQUEST_CODE_CHOOSE_EMAIL, shadowOf(activity).nextStartedActivityForResult.requestCode)

        SharedProperties.setString(app, "email", "share@mail.example")
        activity.findViewById<View>(R.id.button_share).performClick()
        // A confirmation dialog comes first, and accepting it asks the page for its settings and a
        // screenshot.
        pressPositive()
        assertTrue(activity.lastJs.startsWith("javascript:exportSettingsAndScreenshot(true, '"))
        // The test plays the page's reply: a title, the Base64 settings, the Base64 screenshot and
        // true.
        activity.fragment.jsInterface!!.onDataReceived("My photo", settings, shot, true)
        idleUntil { model(activity).serverToken != null }
        // The shareUrl stored in the box is SHARE_URL followed by the serverToken the upload set.
        assertEquals(Constants.SHARE_URL + model(activity).serverToken, models.get(model(activity).id).shareUrl)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The unshare button appears once the model is shared.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_unshare).visibility)

        // Re-sharing offers the same link at once.
        activity.findViewById<View>(R.id.button_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        // The copy-link snackbar puts the link on the clipboard.
        controller.pause().resume()
        idle()
        assertEquals(app.getString(R.string.msg_photo_posted), shown(activity, com.google.android.material.R.id.snackbar_text))
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(model(activity).shareUrl, clipboard.primaryClip!!.getItemAt(0).uri.toString())

        // The daily limit of one upload is reached: the server's 429 becomes a dialog.
        activity.fragment.jsInterface!!.shareModel("again", "{}".toByteArray(), byteArrayOf(1)) {}
        idleUntil { dialogText() == app.getString(R.string.msg_reached_upload_limit) }

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Without a network, shareModel shows a snackbar instead of sending.
        activity.fragment.jsInterface!!.shareModel("offline", "{}".toByteArray(), byteArrayOf(1)) {}
        idle()
        assertEquals(app.getString(R.string.msg_no_internet_connection), shown(activity, com.google.android.material.R.id.snackbar_text))
    }

    /**
     * Sets a fresh email, clears userId, opens and shares a depth photo, and returns once the
     * upload has set serverToken.
     */
    private fun sharedModel(email: String): ModelViewerActivity {
        SharedProperties.setString(app, "email", email)
        SharedProperties.setString(app, "userId", null)
        val activity = openDepthPhoto()
        activity.fragment.jsInterface!!.shareModel("t", "{}".toByteArray(), byteArrayOf(1)) {}
        idleUntil { model(activity).serverToken != null }
        return activity
    }

    @Test
    fun unshareKeepsAPrivateCopyOrRemovesTheModel() {
        val kept = sharedModel("kept@mail.example")
        kept.findViewById<View>(R.id.button_unshare).performClick()
        pressPositive()
        // While the source photo still exists, unsharing clears serverToken and shareUrl but keeps
        // the model row.
        idleUntil { model(kept).serverToken == null }
        assertNull(models.get(model(kept).id).shareUrl)
        assertEquals(View.GONE, kept.findViewById<View>(R.id.button_unshare).visibility)

        val removed = sharedModel("removed@mail.example")
        val token = model(removed).localToken
        val id = model(removed).id
        // Deleting the source photo first makes unshare remove the row and the model file, and
        // finish the activity.
        File(model(removed).imageFile.target.path!!).delete()
        removed.findViewById<View>(R.id.button_unshare).performClick()
        pressPositive()
        idleUntil { removed.isFinishing }
        assertNull(models.get(id))
        assertFalse(File(Utils.getModelFile(app, token)).exists())
        assertTrue(SharedVariables.showUnshareSnackbar)
    }

    @Test
    fun moreOptionsSaveIntoDownloadsAndHide() {
        // Write permission is granted so saving into Downloads is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric puts public folders outside its external storage; Android keeps them inside.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        val activity = openDepthPhoto()
        // The depth map item asks the page for its data, and the page answers through uploadFile.
        activity.onMenuItemClick(RoboMenuItem(R.id.id_dld_depth_map))
        assertEquals("javascript:uploadDepthMap()", activity.lastJs)
        val js = activity.fragment.jsInterface!!
        js.uploadFile(Base64.encodeToString(Photos.depth, Base64.DEFAULT), "image/jpeg", "download.jpg")
        // The file is saved as photo_depth.jpg, after the photo's own name and not the name the
        // page sent, then offered with ACTION_SEND through the app's FileProvider.
        assertEquals(Photos.depth.size.toLong(), File(downloads, "photo_depth.jpg").length())
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.briravel.fileProvider", send.data!!.authority)

        activity.onMenuItemClick(RoboMenuItem(R.id.id_dld_gif))
        assertEquals("javascript:generateGif()", activity.lastJs)
        js.uploadFile(Base64.encodeToString(byteArrayOf(1, 2), Base64.DEFAULT), "image/jpeg", "download.jpg")
        // The GIF entry saves under the photo's own name, so two bytes land in photo.jpg.
        assertEquals(2L, File(downloads, "photo.jpg").length())

        // A name that leaves Downloads is refused.
        js.uploadFile(Base64.encodeToString(byteArrayOf(1), Base64.DEFAULT), "image/jpeg", "../../escape.jpg")
        idle()
        assertEquals(app.getString(R.string.msg_failed_to_download_file), shown(activity, com.google.android.material.R.id.snackbar_text))

        activity.onMenuItemClick(RoboMenuItem(R.id.id_hide))
        // Hide marks the model hidden and closes the viewer.
        assertTrue(models.get(model(activity).id).hidden)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharedModelCannotBeHiddenAndNamesFallBack() {
        val activity = sharedModel("public@mail.example")
        activity.onMenuItemClick(RoboMenuItem(R.id.id_hide))
        idle()
        // A shared model stays visible, and the snackbar says it is public.
        assertEquals(app.getString(R.string.msg_this_photo_is_public), shown(activity, com.google.android.material.R.id.snackbar_text))
        assertFalse(models.get(model(activity).id).hidden)

        val fragment = activity.fragment
        fragment.boxModelFile = ModelFile().apply { localToken = "token" }
        // The name falls back in order: localToken first, then the part of shareUrl after
        // SHARE_URL, then image.
        assertEquals("token", fragment.getNameOfCurrentFile())
        fragment.boxModelFile = ModelFile().apply { shareUrl = Constants.SHARE_URL + "xyz" }
        assertEquals("xyz", fragment.getNameOfCurrentFile())
        fragment.boxModelFile = ModelFile()
        assertEquals("image", fragment.getNameOfCurrentFile())
    }

    @Test
    fun levelTablesRoundTrip() {
        // Slider positions 0 to 4 map to page levels and back without loss, and the depth and blur
        // tables differ only at position 0.
        for (level in 0..4) {
            assertEquals(level, Utils.convertDepthFromJSLevel(Utils.convertDepthToJSLevel(level)))
            assertEquals(level, Utils.convertBlurFromJSLevel(Utils.convertBlurToJSLevel(level)))
        }
        assertEquals(listOf(0, 2, 5, 8, 10), (0..4).map { Utils.convertDepthToJSLevel(it) })
        assertEquals(listOf(1, 2, 5, 8, 10), (0..4).map { Utils.convertBlurToJSLevel(it) })
    }
}
