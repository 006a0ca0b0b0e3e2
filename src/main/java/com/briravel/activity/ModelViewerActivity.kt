/*
 * Shows a swipeable pager of ModelFile items and the controls around the current page: share,
 * unshare, a depth and blur tune panel, and a menu for downloads and hiding. onCreate first tags
 * ACTION_VIEW intents with a content type. Then load turns the intent into the gallery list and a
 * start index, reading or writing ObjectBox records for imported images, and only after that is
 * the list handed to the swipe adapter. Button and menu handlers act on the adapter's active
 * fragment, whose boxModelFile and jsInterface hold the per-item state and the viewer commands.
 * Sharing may pass through the account chooser and onActivityResult, and unsharing waits for
 * ApiService.delete before changing local state.
 */
package com.briravel.activity

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.briravel.Constants
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.SharedVariables
import com.briravel.adapter.LockableViewPager
import com.briravel.adapter.ModelViewerSwipeAdapter
import com.briravel.box.ObjectBox
import com.briravel.box.model.ImageFile
import com.briravel.box.model.ImageFile_
import com.briravel.box.model.ModelFile
import com.briravel.box.model.ModelFile_
import com.briravel.fragment.ModelViewerFragment
import com.briravel.model.IData
import com.briravel.model.parcelable.TransferObject
import com.briravel.reader.ImageDataReader
import com.briravel.service.ApiService
import com.briravel.service.MessagingSubscriptionManager
import com.briravel.util.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import io.objectbox.Box
import java.io.File
import org.apache.commons.lang3.StringUtils

/**
 * The activity is its own listener for button clicks, both seek bars and the popup menu, so each
 * callback dispatches on the view id or menu item id.
 */
class ModelViewerActivity : AppCompatActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    PopupMenu.OnMenuItemClickListener {

    /**
     * Created in onCreate before load runs. Its listener shows the ad as soon as loading finishes,
     * so the loadAd call in showAd is enough to display it.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Filled by load and passed to the adapter by reference. Several load branches replace the
     * list object, so the adapter must be built after load returns or it would hold the old, empty
     * list.
     */
    private var gallery: MutableList<ModelFile> = mutableListOf()
    /**
     * Page the pager opens on. load takes it from the intent extra for sample and saved galleries
     * and sets it to 0 for single-item ones.
     */
    private var index = 0
    private lateinit var swipeAdapter: ModelViewerSwipeAdapter
    private val boxImage: Box<ImageFile> = ObjectBox.boxStore.boxFor(ImageFile::class.java)
    /**
     * Unlike boxImage, this box is internal, so it can be used outside this class within the
     * module.
     */
    internal val boxModel: Box<ModelFile> = ObjectBox.boxStore.boxFor(ModelFile::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_model_viewer)

        val depthSeekBar: SeekBar = findViewById(R.id.depthSeekBar)
        depthSeekBar.setOnSeekBarChangeListener(this)

        val blurSeekBar: SeekBar = findViewById(R.id.blurSeekBar)
        blurSeekBar.setOnSeekBarChangeListener(this)

        // Must run before load, because load branches on the content type that this may add to the
        // intent extras.
        updateIntentType()

        supportActionBar?.hide()

        // Set up before load because processImportedImage can call showAd, which uses this
        // lateinit field; reading it earlier would throw UninitializedPropertyAccessException.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                mInterstitialAd.show()
            }
        }

        // Builds gallery and index. If nothing usable was found, load queues an error dialog that
        // finishes the activity, but the pager below is still set up, with an empty list.
        load()

        val viewPager = findViewById<ViewPager>(R.id.model_view_pager)
        swipeAdapter = ModelViewerSwipeAdapter(this, gallery, supportFragmentManager)
        viewPager.adapter = swipeAdapter
        // index comes from the intent for sample and saved galleries, so the first page shown can
        // be any item, not just the first.
        viewPager.setCurrentItem(index)
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            // On every page change the more-options button is hidden and both seek bars are reset
            // to the middle step 2. onProgressChanged is called directly because setting progress
            // to a value it already has does not call the listener, and the labels still have to
            // show the medium entries. onStopTrackingTouch does not run here, so no level is sent
            // to the new page's viewer.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                hideMoreOptionsButton()
                // reset depth and blur seekbars
                val depthSeekBar: SeekBar = findViewById(R.id.depthSeekBar)
                onProgressChanged(depthSeekBar, 2, false)
                depthSeekBar.progress = 2
                val blurSeekBar: SeekBar = findViewById(R.id.blurSeekBar)
                onProgressChanged(blurSeekBar, 2, false)
                blurSeekBar.progress = 2
            }
        })
    }

    /**
     * SharedVariables.shareUrl is used only once. It is cleared before the snackbar is shown so a
     * later resume does not show it again, and the copy action keeps the local value.
     */
    override fun onPostResume() {
        super.onPostResume()
        val shareUrl = SharedVariables.shareUrl
        if (shareUrl != null) {
            SharedVariables.shareUrl = null
            Utils.showSnackbar(this@ModelViewerActivity, getString(R.string.msg_photo_posted),
                getString(R.string.button_copy), View.OnClickListener { Utils.copyUrlToClipboard(this@ModelViewerActivity, shareUrl) })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button goes through onBackPressed, so an open tune panel is closed before the
            // screen is.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back first closes an open tune panel and brings back the back button. The activity finishes
     * only when the panel is hidden or missing from the layout.
     */
    override fun onBackPressed() {
        val tunePanel = findViewById<View>(R.id.tune_panel)
        if (tunePanel != null && tunePanel.visibility == View.VISIBLE) {
            val backButton = findViewById<ImageView>(R.id.button_back)
            backButton?.visibility = View.VISIBLE
            hideTunePanel()
        } else {
            finish()
        }
    }

    /**
     * Each content type fills gallery in its own way. With an unknown or missing type no branch
     * runs, gallery keeps its initial empty list, and the check at the end shows the error.
     */
    private fun load() {
        when (intent.getStringExtra(Constants.INTENT_CONTENT_TYPE_KEY)) {
            Constants.INTENT_CONTENT_TYPE_MODEL_SAMPLE -> {
                index = intent.getIntExtra(Constants.INTENT_MODEL_INDEX_KEY, 0)
                val samples = intent.getParcelableArrayListExtra<IData>(Constants.INTENT_MODELS_LIST_KEY)
                gallery = mutableListOf()
                // Each sample becomes an unsaved ModelFile holding only the three URLs; nothing is
                // written to the box.
                for (data in samples) {
                    val model = ModelFile()
                    model.glbUrl = data.glbUrl
                    model.thumbnailUrl = data.thumbnailUrl
                    model.shareUrl = data.shareUrl
                    gallery.add(model)
                }
            }
            Constants.INTENT_CONTENT_TYPE_WEB -> {
                // The model and thumbnail URLs reuse the link's own scheme and host and use the id
                // as the path. For a link with id=abc, the model URL has path /abc followed by
                // EXTENSION_GLB. A link without an id leaves gallery empty.
                val options = Uri.parse(intent.dataString)
                val requestIdParam = "id"
                val requestId = options.getQueryParameter(requestIdParam)
                if (requestId != null) {
                    val glbUrl = Uri.Builder()
                        .scheme(intent.data?.scheme)
                        .authority(intent.data?.host)
                        .path(requestId + Constants.EXTENSION_GLB).build().toString()
                    val thumbnailUrl = Uri.Builder()
                        .scheme(intent.data?.scheme)
                        .authority(intent.data?.host)
                        .path(requestId + Constants.EXTENSION_JPEG).build().toString()
                    val data = ModelFile()
                    data.glbUrl = glbUrl
                    data.thumbnailUrl = thumbnailUrl
                    // Because shareUrl is already set, the share button only re-shares this item
                    // and does not start a new upload.
                    data.shareUrl = "https://www.viewer.example/viewer.html?id=$requestId"
                    gallery = mutableListOf()
                    gallery.add(data)
                    index = 0
                }
            }
            Constants.INTENT_CONTENT_TYPE_SAVED_MODEL -> {
                index = intent.getIntExtra(Constants.INTENT_MODEL_INDEX_KEY, 0)
                // The transfer objects carry only ids. The conversion looks up the stored records
                // and may return fewer items than were passed in.
                val savedModelsList = intent.getParcelableArrayListExtra<TransferObject>(Constants.INTENT_MODELS_LIST_KEY)
                gallery = convertParcelableArrayToBoxModels(savedModelsList)
            }
            Constants.INTENT_CONTENT_TYPE_IMPORT_FILE -> {
                gallery = mutableListOf()
                // The file URI is read from the data of a nested intent. If the path cannot be
                // resolved, gallery stays empty and the error dialog follows.
                if (intent.hasExtra(Intent.EXTRA_INTENT)) {
                    val data = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
                    val path = Utils.getRealPathFromURI(applicationContext, data)
                    if (path != null) {
                        processImportedImage(path)
                    }
                }
            }
            Constants.INTENT_CONTENT_TYPE_OPEN_FILE -> {
                gallery = mutableListOf()
                // Here EXTRA_INTENT holds the URI as a string, not as a nested intent as in the
                // import branch.
                val fileUri = Uri.parse(intent.getStringExtra(Intent.EXTRA_INTENT))
                val path = Utils.getRealPathFromURI(applicationContext, fileUri)
                if (path != null) {
                    val checksum = Utils.calculateMd5(path)

                    // This ImageFile is not stored and is marked depthExists = true without
                    // reading the file. The ModelFile wrapping it is also left unsaved.
                    val fileToRead = ImageFile(
                        path = path,
                        checksum = checksum,
                        depthExists = true,
                        lastModified = File(path).lastModified()
                    )
                    val boxModelFile = ModelFile()
                    boxModelFile.imageFile.target = fileToRead
                    gallery.add(boxModelFile)
                    index = 0
                }
            }
            Constants.INTENT_CONTENT_TYPE_OPEN_WITH -> {
                gallery = mutableListOf()
                // This type is set by updateIntentType only for content URIs, so data is expected
                // to be present.
                val fileUri = intent.data!!
                val path = Utils.getRealPathFromURI(applicationContext, fileUri)
                if (path != null) {
                    processImportedImage(path)
                }
            }
        }
        // Checked after every branch. An empty gallery shows an error whose callback calls finish.
        if (gallery.isEmpty()) {
            Utils.showErrorDialog(this@ModelViewerActivity, getString(R.string.msg_photo_not_supported)) {
                finish()
            }
        }
    }

    /**
     * Finds or creates the ModelFile for an image path, adds it as the only gallery item, and
     * stores it in SharedVariables.importedImageModel. A stored model matches only when its path
     * (ignoring case) and the file's current modification time both match, so a file edited since
     * import gets a new record.
     */
    private fun processImportedImage(path: String) {
        val modifiedTime = File(path).lastModified()
        // The filter lambda runs on each stored ModelFile and follows its imageFile relation.
        // getOrNull(0) takes the first match, or null when there is none.
        val importedModel: ModelFile? = boxModel.query().filter {
            val storedPath = it.imageFile?.target?.path
            path.equals(storedPath, true) && it.imageFile?.target?.lastModified == modifiedTime
        }.build().find().getOrNull(0)

        if (importedModel != null) {
            // A known image that already has depth is reused. A hidden one is unhidden and saved
            // so it shows again.
            if (importedModel.imageFile.target.depthExists) {
                if (importedModel.hidden) {
                    importedModel.hidden = false
                    boxModel.put(importedModel)
                }
                gallery.add(importedModel)
                index = 0
                SharedVariables.importedImageModel = importedModel
            } else {
                // With no depth on record, the file is read again. If depth is found now, the flag
                // and the hidden state are saved on both records. If not, nothing is added,
                // gallery stays empty, and load then shows the error dialog.
                try {
                    if (depthExists(path)) {
                        importedModel.hidden = false
                        importedModel.imageFile.target.depthExists = true
                        boxModel.put(importedModel)
                        boxImage.put(importedModel.imageFile.target)
                        gallery.add(importedModel)
                        index = 0
                        SharedVariables.importedImageModel = importedModel
                    }
                } catch (e: Exception) {
                    Utils.showErrorDialog(this@ModelViewerActivity, getString(R.string.failed_to_convert_failed_to_read_file)) {
                        finish()
                    }
                }
            }
        } else {
            // 1. Check if image file already exists in database; a file edited since counts as new
            var boxImageFile: ImageFile? = boxImage.query().equal(ImageFile_.path, path)
                .equal(ImageFile_.lastModified, modifiedTime).build().findFirst()
            // 2. Calculate checksum
            val checksum = Utils.calculateMd5(path)

            // New image: the file is read for depth. On a read error the dialog is queued, but the
            // record is still built with depthExists false and the flow continues.
            if (boxImageFile == null) {
                var depthExists = false
                try {
                    depthExists = depthExists(path)
                } catch (e: Exception) {
                    Utils.showErrorDialog(this@ModelViewerActivity, getString(R.string.failed_to_convert_failed_to_read_file)) {
                        finish()
                    }
                }
                boxImageFile = ImageFile(
                    path = path,
                    checksum = checksum,
                    depthExists = depthExists,
                    lastModified = modifiedTime
                )
            } else {
                // An existing record keeps its stored checksum; the newly computed one is used
                // only when the stored one is null.
                boxImageFile.checksum = boxImageFile.checksum ?: checksum
            }
            // Images without depth are marked for conversion, and this flag later decides whether
            // the ad is loaded.
            if (!boxImageFile.depthExists) {
                boxImageFile.convertedPhoto = true
                boxImageFile.shouldConvertTo3D = true
            }

            val model = ModelFile()
            model.imageFile.target = boxImageFile
            // Both records are saved before the model is added to the gallery and published in
            // SharedVariables.
            boxModel.put(model)
            boxImage.put(boxImageFile)
            gallery.add(model)
            index = 0
            SharedVariables.importedImageModel = model

            // This also holds for a reused ImageFile that still has the conversion flag from an
            // earlier import.
            if (boxImageFile.shouldConvertTo3D) {
                showAd()
            }
        }
    }

    /**
     * Opens the file through the content resolver and passes the stream to ImageDataReader; use
     * closes the stream afterwards. Errors from opening or reading are thrown to the callers, and
     * both callers catch them.
     */
    private fun depthExists(path: String): Boolean {
        val imageUri = Uri.fromFile(File(path))
        return contentResolver?.openInputStream(imageUri).use { ImageDataReader.depthExists(it) }
    }

    /**
     * Both queries are built once with a placeholder id of 0 and re-run for each item through
     * setParameter. A positive modelId loads the stored model. Otherwise a positive imageId wraps
     * the stored image in a new, unsaved ModelFile. Items with neither id, or whose record no
     * longer exists, are skipped, and load does not change index to account for them.
     */
    private fun convertParcelableArrayToBoxModels(parcelableList: ArrayList<TransferObject>): MutableList<ModelFile> {
        val result = mutableListOf<ModelFile>()
        val queryModel = boxModel.query().equal(ModelFile_.id, 0L).build()
        val queryImage = boxImage.query().equal(ImageFile_.id, 0L).build()
        for (transferObject in parcelableList) {
            if (transferObject.modelId > 0) {
                val model = queryModel.setParameter(ModelFile_.id, transferObject.modelId).findFirst()
                if (model != null) {
                    result.add(model)
                }
            } else if (transferObject.imageId > 0) {
                val image = queryImage.setParameter(ImageFile_.id, transferObject.imageId).findFirst()
                if (image != null) {
                    val model = ModelFile()
                    model.imageFile.target = image
                    result.add(model)
                }
            }
        }
        return result
    }

    /**
     * Only ACTION_VIEW intents are tagged. http and https links get the web type and content URIs
     * get the open-with type. Any other scheme or action keeps whatever type the sender put in the
     * extras.
     */
    private fun updateIntentType() {
        if (intent.action == Intent.ACTION_VIEW) {
            if (intent.data?.scheme == Constants.INTENT_DATA_SCHEME_HTTP || intent.data?.scheme == Constants.INTENT_DATA_SCHEME_HTTPS) {
                intent.putExtra(Constants.INTENT_CONTENT_TYPE_KEY, Constants.INTENT_CONTENT_TYPE_WEB)
            } else if (intent.data?.scheme == Constants.INTENT_DATA_SCHEME_CONTENT) {
                intent.putExtra(Constants.INTENT_CONTENT_TYPE_KEY, Constants.INTENT_CONTENT_TYPE_OPEN_WITH)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // An item that already has a share URL is only re-shared. A new share needs a stored
            // email. Without one, the account chooser opens and the flow continues in
            // onActivityResult with the email request.
            R.id.button_share -> {
                val fragment = getCurrentFragment()
                val shareUrl = fragment?.boxModelFile?.shareUrl
                if (shareUrl != null) {
                    // Uses the fragment's stored share URL again; no request is made here.
                    fragment?.shareLink(fragment.boxModelFile?.shareUrl)
                } else {
                    val email = SharedProperties.getString(this@ModelViewerActivity, "email")
                    if (StringUtils.isNotEmpty(email)) {
                        Utils.showShareDialog(this@ModelViewerActivity, "") { title ->
                            fragment?.share(title)
                        }
                    } else {
                        // Shows only accounts of Constants.ACCOUNT_TYPE. The request code ties the
                        // result to the email branch in onActivityResult.
                        val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf(Constants.ACCOUNT_TYPE),
                            false, getString(R.string.msg_google_account_is_required), null, null, null)
                        startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_EMAIL)
                    }
                }
            }
            // Acts only on an item with a server token. The button is disabled before the request
            // starts, and unshare enables it again when the device is offline or the delete fails.
            R.id.button_unshare -> {
                val fragment = getCurrentFragment()
                val token = fragment?.boxModelFile?.serverToken
                if (fragment != null && token != null) {
                    Utils.showUnshareDialog(this@ModelViewerActivity, {
                        enableUnshareButton(false)
                        unshare(fragment)
                    })
                }
            }
            R.id.button_open_tune_panel -> {
                val backButton = findViewById<ImageView>(R.id.button_back)
                backButton?.visibility = View.GONE
                // The focus hint appears only the first three times the panel is opened. The
                // counter is read, increased and saved before the hint is shown, so stored counts
                // 0, 1 and 2 show it and 3 stops it.
                var shownCount = SharedProperties.getInt(this@ModelViewerActivity, "tap_to_focus_hint_shown_count", 0)
                if (shownCount < 3) {
                    SharedProperties.setInt(this@ModelViewerActivity, "tap_to_focus_hint_shown_count", ++shownCount)
                    Utils.showHint(this, getString(R.string.hint_tap_to_change_focus))
                }
                showTunePanel()
            }
            R.id.button_close_tune_panel -> {
                val backButton = findViewById<ImageView>(R.id.button_back)
                backButton?.visibility = View.VISIBLE
                hideTunePanel()
            }
            R.id.button_back -> {
                // The current page's viewer is blanked before the activity closes.
                getCurrentFragment()?.jsInterface?.loadBlank()
                finish()
            }
            // v cannot be null here, because its id matched this branch.
            R.id.button_more_options -> showMoreActions(v!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The email request is the account chooser started from the share button. When an email is
        // picked, it is stored and the device is registered before the share dialog opens.
        if (requestCode == Constants.REQUEST_CODE_CHOOSE_EMAIL) {
            // The chooser returns the chosen account name, which is used as the email.
            val email = data?.extras?.get(AccountManager.KEY_ACCOUNT_NAME)?.toString()
            if (email != null) {
                SharedProperties.setString(this@ModelViewerActivity, "email", email)
                // Registration runs before sharing. On success the share dialog opens for the page
                // that is current when the callback runs, which may differ from the one where
                // share was tapped.
                ApiService.register(this@ModelViewerActivity) { ok, _, errorMessage ->
                    if (ok) {
                        // The topic subscription is updated only when MessagingSubscriptionManager
                        // reports that the user should get notifications.
                        if (MessagingSubscriptionManager.shouldSubscribeToNotifications(this@ModelViewerActivity)) {
                            MessagingSubscriptionManager.updateTopicSubscriptionStatus(true, email)
                        }
                        Utils.showShareDialog(this@ModelViewerActivity, "", {
                            getCurrentFragment()?.share(it)
                        })
                    } else {
                        if (errorMessage != null) {
                            Utils.showErrorDialog(this@ModelViewerActivity, errorMessage)
                        }
                    }
                    // The login event is logged for both outcomes and includes the email and
                    // device fields.
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.SUCCESS, ok.toString())
                    params.putString("email", email)
                    params.putString("error_msg", errorMessage)
                    params.putString("device_manufacturer", Build.MANUFACTURER)
                    params.putString("device_model", Build.MODEL)
                    FirebaseAnalytics.getInstance(this)
                        .logEvent(FirebaseAnalytics.Event.LOGIN, params)
                }
            } else if (resultCode == RESULT_CANCELED) {
                SharedProperties.setBoolean(this@ModelViewerActivity, "postpone_email", true)
            }
        }
    }

    /**
     * Checks the connection first and, when offline, enables the button again because the click
     * handler disabled it. On success, Utils.canReadSourceImage chooses the outcome. If the source
     * can be read, the share fields are cleared and the record is kept. Otherwise the local files
     * and the record are deleted and the screen closes.
     */
    internal fun unshare(fragment: ModelViewerFragment) {
        if (!Utils.isConnected(this@ModelViewerActivity)) {
            enableUnshareButton(true)
            Utils.showSnackbar(this@ModelViewerActivity, getString(R.string.msg_no_internet_connection), null, null)
            return
        }
        val boxModelFile = fragment.boxModelFile
        // Throws if the token is null; the click handler checks it before the confirm dialog calls
        // this.
        val token = boxModelFile?.serverToken!!
        getCurrentFragment()?.showProgressBar()
        ApiService.delete(this@ModelViewerActivity, token) {
            // it is the success flag returned by ApiService.delete.
            if (it) {
                if (Utils.canReadSourceImage(boxModelFile)) {
                    boxModelFile.serverToken = null
                    boxModelFile.shareUrl = null
                    boxModelFile.shareText = null
                    boxModel.put(boxModelFile)
                    hideUnshareButton()
                    enableTuneButton(true)

                    Utils.showSnackbar(
                        this@ModelViewerActivity, getString(R.string.msg_unshare_confirmation),
                        null, null)
                } else {
                    // Deletes the app-private files named by localToken. For a localToken t1, the
                    // names are t1 followed by EXTENSION_GLB and t1 followed by EXTENSION_JPEG.
                    deleteFile(boxModelFile.localToken.plus(Constants.EXTENSION_GLB))
                    deleteFile(boxModelFile.localToken.plus(Constants.EXTENSION_JPEG))

                    boxModel.remove(boxModelFile)

                    fragment.jsInterface?.loadBlank()

                    // The flag is left in SharedVariables for use after this activity has
                    // finished.
                    SharedVariables.showUnshareSnackbar = true
                    finish()
                }
            } else {
                enableUnshareButton(true)
                showUnshareButton()

                // Retry calls unshare again with the same fragment and repeats the connection
                // check.
                Utils.showSnackbar(this@ModelViewerActivity, getString(R.string.msg_unshare_failed),
                    getString(R.string.button_retry),
                    View.OnClickListener { unshare(fragment) })
            }
            // Runs after either outcome. The event below records the token, the success flag and
            // the stored email.
            getCurrentFragment()?.hideProgressBar()

            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, token)
            params.putString(FirebaseAnalytics.Param.SUCCESS, it.toString())
            params.putString("email", SharedProperties.getString(this@ModelViewerActivity, "email"))
            params.putString("device_manufacturer", Build.MANUFACTURER)
            params.putString("device_model", Build.MODEL)
            FirebaseAnalytics.getInstance(this)
                .logEvent("unshare", params)
        }
    }

    /**
     * Only recolors the labels; the level is sent to the viewer in onStopTrackingTouch. Step 0
     * highlights the first label, 2 the middle one and 4 the last, and each time the other two are
     * set inactive. Progress 1 or 3 matches no case and leaves the colors as they were.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (seekBar?.id) {
            R.id.depthSeekBar -> {
                when (progress) {
                    0 -> {
                        val closer: TextView? = findViewById(R.id.depth_label_closer)
                        closer?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextActive))
                        val medium = findViewById<TextView>(R.id.depth_label_medium)
                        medium?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val deeper = findViewById<TextView>(R.id.depth_label_deeper)
                        deeper?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                    }
                    2 -> {
                        val closer = findViewById<TextView>(R.id.depth_label_closer)
                        closer?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val medium = findViewById<TextView>(R.id.depth_label_medium)
                        medium?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextActive))
                        val deeper = findViewById<TextView>(R.id.depth_label_deeper)
                        deeper?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                    }
                    4 -> {
                        val closer = findViewById<TextView>(R.id.depth_label_closer)
                        closer?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val medium = findViewById<TextView>(R.id.depth_label_medium)
                        medium?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val deeper = findViewById<TextView>(R.id.depth_label_deeper)
                        deeper?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextActive))
                    }
                }
            }
            R.id.blurSeekBar -> {
                when (progress) {
                    0 -> {
                        val low: TextView? = findViewById(R.id.blur_label_low)
                        low?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextActive))
                        val medium = findViewById<TextView>(R.id.blur_label_medium)
                        medium?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val high = findViewById<TextView>(R.id.blur_label_high)
                        high?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                    }
                    2 -> {
                        val low = findViewById<TextView>(R.id.blur_label_low)
                        low?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val medium = findViewById<TextView>(R.id.blur_label_medium)
                        medium?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextActive))
                        val high = findViewById<TextView>(R.id.blur_label_high)
                        high?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                    }
                    4 -> {
                        val low = findViewById<TextView>(R.id.blur_label_low)
                        low?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val medium = findViewById<TextView>(R.id.blur_label_medium)
                        medium?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextInactive))
                        val high = findViewById<TextView>(R.id.blur_label_high)
                        high?.setTextColor(ContextCompat.getColor(this, R.color.tunePanelTextActive))
                    }
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    /**
     * The level is sent only when a drag ends, converted by Utils from the seek bar step to the
     * viewer's scale.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        when (seekBar?.id) {
            R.id.depthSeekBar -> getCurrentFragment()?.jsInterface?.applyDepthLevel(Utils.convertDepthToJSLevel(seekBar!!.progress))
            R.id.blurSeekBar -> getCurrentFragment()?.jsInterface?.applyBlurLevel(Utils.convertBlurToJSLevel(seekBar!!.progress))
        }
    }

    /**
     * Only hideMoreOptionsButton is called inside this class, on each page change.
     */
    fun showMoreOptionsButton() {
        val button = findViewById<View>(R.id.button_more_options)
        button?.visibility = View.VISIBLE
    }

    fun hideMoreOptionsButton() {
        val button = findViewById<View>(R.id.button_more_options)
        button?.visibility = View.GONE
    }

    /**
     * Opening the panel locks the pager so swipes cannot change the page while editing, and puts
     * the current viewer into editor mode. hideTunePanel undoes all three changes.
     */
    fun showTunePanel() {
        val tunePanel = findViewById<View>(R.id.tune_panel)
        tunePanel?.visibility = View.VISIBLE

        val button = findViewById<View>(R.id.button_close_tune_panel)
        button?.visibility = View.VISIBLE

        // Called without a null check, so the layout must contain this id as a LockableViewPager.
        val viewPager = findViewById<LockableViewPager>(R.id.model_view_pager)
        viewPager.lock()

        getCurrentFragment()?.jsInterface?.setIsEditorMode(true)
    }

    fun hideTunePanel() {
        val tunePanel = findViewById<View>(R.id.tune_panel)
        tunePanel?.visibility = View.GONE

        val button = findViewById<View>(R.id.button_close_tune_panel)
        button?.visibility = View.GONE

        val viewPager = findViewById<LockableViewPager>(R.id.model_view_pager)
        viewPager.unlock()

        getCurrentFragment()?.jsInterface?.setIsEditorMode(false)
    }

    /**
     * The show and hide methods only change visibility. Enabled state and colors are handled by
     * the enable methods.
     */
    fun showUnshareButton() {
        val button = findViewById<View>(R.id.button_unshare)
        button?.visibility = View.VISIBLE
    }

    fun hideUnshareButton() {
        val button = findViewById<View>(R.id.button_unshare)
        button?.visibility = View.GONE
    }

    /**
     * Wraps its work in runOnUiThread, so it can be called from any thread. The other enable
     * methods change views directly and must be called on the UI thread.
     */
    fun enableShareButton(enable: Boolean) {
        this.runOnUiThread {
            val button = findViewById<Button>(R.id.button_share)
            button?.isEnabled = enable
            if (enable) {
                button?.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(this@ModelViewerActivity, R.drawable.ic_share_black), null, null, null)
                button?.setTextColor(ContextCompat.getColor(this@ModelViewerActivity, R.color.tunePanelTextActive))
            } else {
                button?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this@ModelViewerActivity, R.drawable.ic_share_gray), null, null, null)
                button?.setTextColor(ContextCompat.getColor(this@ModelViewerActivity, R.color.tunePanelTextInactive))
            }
        }
    }

    /**
     * The icon and the text color switch between the black and gray versions together with the
     * enabled state.
     */
    fun enableUnshareButton(enable: Boolean) {
        val button = findViewById<Button>(R.id.button_unshare)
        button?.isEnabled = enable
        if (enable) {
            button?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this@ModelViewerActivity, R.drawable.ic_cloud_off_black), null, null, null)
            button?.setTextColor(ContextCompat.getColor(this@ModelViewerActivity, R.color.tunePanelTextActive))
        } else {
            button?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this@ModelViewerActivity, R.drawable.ic_cloud_off_gray), null, null, null)
            button?.setTextColor(ContextCompat.getColor(this@ModelViewerActivity, R.color.tunePanelTextInactive))
        }
    }

    /**
     * Re-enabled after a successful unshare that keeps the record.
     */
    fun enableTuneButton(enable: Boolean) {
        val button = findViewById<Button>(R.id.button_open_tune_panel)
        button?.isEnabled = enable
        if (enable) {
            button?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this@ModelViewerActivity, R.drawable.ic_edit_black),
                null, null, null
            )
            button?.setTextColor(
                ContextCompat.getColor(
                    this@ModelViewerActivity,
                    R.color.tunePanelTextActive
                )
            )
        } else {
            button?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this@ModelViewerActivity, R.drawable.ic_edit_gray),
                null, null, null
            )
            button?.setTextColor(
                ContextCompat.getColor(
                    this@ModelViewerActivity,
                    R.color.tunePanelTextInactive
                )
            )
        }
    }

    /**
     * swipeAdapter is lateinit, so calling this before onCreate builds the adapter throws an
     * exception. It returns null when the adapter has no active fragment.
     */
    internal fun getCurrentFragment(): ModelViewerFragment? {
        return swipeAdapter.activeFragment
    }

    /**
     * The hide item is shown only for items that have a localToken. Otherwise it keeps the
     * visibility set in the menu resource.
     */
    private fun showMoreActions(v: View) {
        val popupMenu = PopupMenu(this, v)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.menuInflater.inflate(R.menu.more_on_model_viewer, popupMenu.menu)

        val fragment = getCurrentFragment()
        val boxFile = fragment?.boxModelFile
        if (boxFile?.localToken != null) {
            val item = popupMenu.menu.findItem(R.id.id_hide)
            item.isVisible = true
        }

        popupMenu.show()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val fragment = getCurrentFragment()
        val name = fragment?.getNameOfCurrentFile()
        when(item?.itemId) {
            R.id.id_dld_depth_map -> {
                // Each download first asks for storage permission with the write request. The
                // action is not retried after permission is granted, so the user has to pick it again.
                val permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (permission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.REQUEST_STORAGE_WRITE_ACCESS_PERMISSION)
                } else {
                    // The name goes into a string template, so a page named photo gives
                    // photo_depth and a null name gives null_depth.
                    fragment?.uploadDepthMap("${name}_depth")
                }
                return true
            }
            R.id.id_dld_gif -> {
                val permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (permission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.REQUEST_STORAGE_WRITE_ACCESS_PERMISSION)
                } else {
                    fragment?.downloadGIF(name)
                }
                return true
            }
            R.id.id_dld_video -> {
                val permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (permission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.REQUEST_STORAGE_WRITE_ACCESS_PERMISSION)
                } else {
                    fragment?.downloadVideo(name)
                }
                return true
            }
            // Items with a server token are public and cannot be hidden, so only a message is
            // shown. Otherwise the record is marked hidden, the imported-model reference is
            // cleared, and the screen closes. A later import of the same file unhides the record
            // in processImportedImage.
            R.id.id_hide -> {
                val boxFile = fragment?.boxModelFile
                if (boxFile != null) {
                    if (boxFile.serverToken != null) {
                        Utils.showSnackbar(this, getString(R.string.msg_this_photo_is_public), null, null)
                    } else {
                        boxFile.hidden = true
                        boxModel.put(boxFile)
                        SharedVariables.importedImageModel = null
                        finish()
                    }
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Loads an interstitial only when show_ads is unset or true. The listener set in onCreate
     * shows it as soon as it has loaded.
     */
    private fun showAd() {
        if (SharedProperties.getBoolean(applicationContext, "show_ads", true)) {
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd.loadAd(adRequest)
        }
    }
}
