/*
 * Shows a two-column grid of the device's JPEG photos that carry depth data or match a converted
 * cloud model, merged with the signed-in user's cloud models. A refresh on resume or swipe checks
 * the storage permission, clears the list, fetches cloud models through ApiService and only then
 * starts an ImageScanWorkerThread. On that worker thread, getFiles walks the MediaStore cursor
 * through getImageFilesFromUri, matches each accepted file to ModelFile records in ObjectBox, and
 * finally adds the cloud models it has not already shown. Each match is added to the shared
 * gallery list and posted to the adapter on the UI thread. The fetchInProgress flag keeps scans
 * from overlapping, and a Timer auto-advances a pager of hints.
 */
package com.briravel.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.briravel.BuildConfig
import com.briravel.Constants
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.SharedVariables
import com.briravel.activity.ModelViewerActivity
import com.briravel.adapter.GalleryAdapter
import com.briravel.adapter.GalleryHintsPagerAdapter
import com.briravel.box.ObjectBox
import com.briravel.box.model.ImageFile
import com.briravel.box.model.ImageFile_
import com.briravel.box.model.ModelFile
import com.briravel.box.model.ModelFile_
import com.briravel.model.IData
import com.briravel.model.parcelable.TransferObject
import com.briravel.reader.ImageDataReader
import com.briravel.service.ApiService
import com.briravel.util.FileSelectionListener
import com.briravel.util.Utils
import com.google.android.material.tabs.TabLayout

import io.objectbox.Box
import io.objectbox.query.Query

import java.io.File
import java.io.FileInputStream
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.commons.lang3.StringUtils

/**
 * Because it implements FileSelectionListener, it can be passed to GalleryAdapter, which is built
 * with this fragment.
 */
class GalleryFragment : Fragment(), FileSelectionListener {

    /**
     * Saved grid position and pixel offset: saveScrollingPosition writes them when the fragment is
     * hidden, and restoreScrollingPosition uses them after a scan and then resets both to zero.
     */
    private var firstVisibleItemPosition = 0
    private var scrollingOffset = 0
    /**
     * Current scan task: it is cancelled on pause and before a new scan starts, and
     * getImageFilesFromUri checks isCancelled on every cursor row.
     */
    private var workerThread: ImageScanWorkerThread? = null

    private val mAdapter: GalleryAdapter = GalleryAdapter(this)
    val adapter: GalleryAdapter
        get() = mAdapter
    // The scan adds on its worker thread while the UI thread copies and searches the list.
    private val gallery: MutableList<ModelFile> = Collections.synchronizedList(ArrayList())
    private val SPAN_COUNT = 2

    /**
     * 512 * 1024 = 524288 bytes; a new file smaller than this is treated as having no depth
     * without being opened.
     */
    private val MIN_PHOTO_SIZE = (512 * 1024).toLong()
    /**
     * 30 * 1024 * 1024 = 31457280 bytes, used as the upper size bound in the MediaStore selection.
     */
    private val MAX_PHOTO_SIZE = (30 * 1024 * 1024).toLong()

    /**
     * getFiles fetches both boxes again at the start of each scan.
     */
    private var boxModel: Box<ModelFile> = ObjectBox.boxStore.boxFor(ModelFile::class.java)
    private var boxImage: Box<ImageFile> = ObjectBox.boxStore.boxFor(ImageFile::class.java)
    /**
     * Replaced on every fetch with the result of getCloudModels, which is empty when offline or
     * detached, and then read by the worker thread during the scan.
     */
    private var cloudModels: List<ModelFile> = ArrayList()
    /**
     * Assigned in initHints during onCreateView, so onDestroyView depends on the view having been
     * created first.
     */
    private lateinit var viewPagerTimer: Timer

    /**
     * Set in fetchAllImages and cleared in onViewCreated and when the task ends or is cancelled;
     * refreshFragment does nothing while it is set.
     */
    private val fetchInProgress: AtomicBoolean = AtomicBoolean(false)


    companion object {
        fun newInstance(): GalleryFragment {
            return GalleryFragment()
        }
    }

    override fun onFileClicked(data: IData) {
        super.onFileClicked(data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val v: View = inflater.inflate(R.layout.fragment_gallery, container, false)
        initHints(v)
        val swipeContainer: SwipeRefreshLayout = v.findViewById(R.id.swipeContainer_gallery)
        // The swipe spinner is stopped at once because scan progress is shown by the fragment's
        // own loading panel and progress line.
        swipeContainer.setOnRefreshListener {
            refreshFragment()
            swipeContainer.isRefreshing = false
        }
        return v
    }

    /**
     * Every resume starts a rescan, including the return from ModelViewerActivity, unless a scan
     * is still running.
     */
    override fun onResume() {
        super.onResume()
        refreshFragment()
    }

    // The hints timer belongs to the view; a new view starts a new one.
    override fun onDestroyView() {
        viewPagerTimer.cancel()
        super.onDestroyView()
    }

    /**
     * cancel(true) may interrupt the worker; the flag and loading views are then reset in
     * onCancelled rather than in onPostExecute.
     */
    override fun onPause() {
        super.onPause()
        if (workerThread != null) workerThread!!.cancel(true)
    }

    /**
     * Builds three HTML hint texts with the app name inserted into each, binds them to the pager
     * and its dot indicator, and starts the auto-advance timer.
     */
    private fun initHints(v: View) {
        val imageList = listOf(
            Html.fromHtml(
                getString(
                    R.string.msg_gallery_hint_1,
                    getString(R.string.app_name)
                )
            ),
            Html.fromHtml(
                getString(
                    R.string.msg_gallery_hint_2,
                    getString(R.string.app_name)
                )
            ),
            Html.fromHtml(
                getString(
                    R.string.msg_gallery_hint_3,
                    getString(R.string.app_name)
                )
            )
        )
        val viewPager = v.findViewById<ViewPager>(R.id.hints_pager)
        val adapter = GalleryHintsPagerAdapter(imageList)
        viewPager.adapter = adapter
        val tabLayout = v.findViewById<TabLayout>(R.id.hints_pager_indicator)
        tabLayout.setupWithViewPager(viewPager, true)
        viewPagerTimer = Timer()
        scheduleHintsTimer(viewPagerTimer, viewPager, adapter)
        // Any page change, whether from the timer or a user swipe, replaces the timer so the full
        // delay restarts on the newly shown page; a cancelled Timer cannot be scheduled again, so
        // a new one is created.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                viewPagerTimer.cancel()
                viewPagerTimer.purge()
                viewPagerTimer = Timer()
                scheduleHintsTimer(viewPagerTimer, viewPager, adapter)
            }
        })
    }

    /**
     * The task runs on the Timer's own thread and posts the page change to the UI thread, skipping
     * it when the fragment has no activity. With three hints the pages cycle 0, 1, 2, 0.
     */
    private fun scheduleHintsTimer(
        viewPagerTimer: Timer,
        viewPager: ViewPager,
        adapter: GalleryHintsPagerAdapter
    ) {
        viewPagerTimer.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    if (viewPager.currentItem < adapter.count - 1) viewPager.currentItem =
                        viewPager.currentItem + 1 else viewPager.currentItem = 0
                }
            }
        }, Constants.GALLERY_HINTS_DELAY, Constants.GALLERY_HINTS_DELAY)
    }

    /**
     * A scan starts only when none is running and READ_EXTERNAL_STORAGE is granted. Otherwise,
     * while the fragment is attached, the empty-gallery message shows the access-denied text.
     */
    private fun refreshFragment() {
        if (fetchInProgress.get()) return
        if (ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            adapter.clear()
            fetchAllImages()
        } else if (isAdded) {
            val msg: CharSequence = getText(R.string.msg_gallery_fs_access_denied)
            showShingle(msg)
        }
    }

    /**
     * Installs the grid manager and the adapter on the newly created view, and clears the
     * in-progress flag so that view can start a scan.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_gallery).layoutManager =
            GridLayoutManager(activity, SPAN_COUNT)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_gallery).adapter = adapter
        fetchInProgress.set(false)
    }

    /**
     * Hiding the fragment, including the hint that onFileClicked sets before it opens the viewer,
     * records the scroll position for restoreScrollingPosition.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser && view != null) {
            saveScrollingPosition()
        }
    }

    /**
     * The flag is set first so repeated refreshes are ignored. The worker starts only inside the
     * cloud callback, so getFiles always sees the latest cloudModels, and any older task is
     * cancelled before it is replaced.
     */
    private fun fetchAllImages() {
        fetchInProgress.set(true)
        gallery.clear()
        showLoadingPanel()
        updatePercentage(0)

        getCloudModels(callback = {
            cloudModels = it
            if (workerThread != null) workerThread!!.cancel(true)
            workerThread = ImageScanWorkerThread(this)
            if (workerThread != null) workerThread!!.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        })
    }

    /**
     * Returns true only when a context exists and no depth photo has ever been found, so the full
     * loading panel appears on a first run and the smaller animated spinner appears after that.
     */
    private fun checkLoadingPanelShouldBeShown(): Boolean {
        if (context != null) {
            if (!SharedProperties.getBoolean(context!!, "found_at_least_one_photo")) {
                return true
            }
        }
        return false
    }

    /**
     * Without a context or a network connection, the callback runs at once with an empty list.
     * Otherwise the sync time is stored, and the reply is reduced to models that have a non-empty
     * glbUrl and thumbnailUrl and whose engine matches this build's MODEL_ENGINE.
     */
    private fun getCloudModels(callback: (List<ModelFile>) -> Unit) {
        if (context == null) {
            callback.invoke(ArrayList())
        } else if (!Utils.isConnected(context)) {
            callback.invoke(ArrayList())
        } else {
            SharedProperties.setString(
                context!!,
                "cloud_models_sync_timestamp",
                System.currentTimeMillis().toString()
            )
            ApiService.getUserModels(context!!, { list, _ ->
                // A reply that comes after the fragment has left its activity starts no scan.
                if (activity == null) return@getUserModels
                val result: MutableList<ModelFile> = ArrayList()
                val user = SharedProperties.getString(activity!!, "email")

                // A null list from the service leads to an empty result.
                list?.forEach { model ->
                    if (StringUtils.isNotEmpty(model.glbUrl) && StringUtils.isNotEmpty(model.thumbnailUrl) && model.modelEngine == BuildConfig.MODEL_ENGINE) {
                        val cloudModel = ModelFile()
                        cloudModel.glbUrl = model.glbUrl
                        cloudModel.thumbnailUrl = model.thumbnailUrl
                        cloudModel.shareUrl = model.shareUrl
                        cloudModel.shareText = model.title
                        // The server token is the "id" query parameter of the share URL, so a
                        // share URL ending in "?id=abc" gives "abc".
                        cloudModel.serverToken = Uri.parse(model.shareUrl).getQueryParameter("id")
                        cloudModel.userEmail = user
                        // The linked ImageFile has no path and only carries the checksum and
                        // timestamp that getFiles and getImageFilesFromUri use to match local
                        // photos.
                        cloudModel.imageFile!!.target = ImageFile(
                            checksum = model.checksum,
                            depthExists = true,
                            lastModified = model.lastModifiedTimestamp,
                        )
                        result.add(cloudModel)
                        Log.d("SCANNER", "cloudModel: $cloudModel")
                    }
                }

                callback.invoke(result)
            })
        }
    }

    /**
     * Runs on the worker thread in two phases: it matches each accepted device photo to stored
     * models, and then adds cloud models not linked during the first phase. It returns the shared
     * gallery list itself, not a copy.
     */
    @Throws(Exception::class)
    fun getFiles(): List<ModelFile> {
        boxModel = ObjectBox.boxStore.boxFor(ModelFile::class.java)
        boxImage = ObjectBox.boxStore.boxFor(ImageFile::class.java)
        var user: String? = null
        if (activity != null) user = SharedProperties.getString(activity!!, "email")

        // ---------------------------
        // Modelfiles to be exluded from Cloud model insertion
        // ---------------------------
        val idsCloudModelsToBeExcluded = ArrayList<Long>()
        val urlsCloudModelsToBeExcluded = ArrayList<String>()


        // ---------------------------
        // Import, reimport and cloud models lookup
        // ---------------------------
        val queryImage =
            boxImage.query()
                .equal(ImageFile_.path, "")
                .equal(ImageFile_.lastModified, 0)
                .build()
        // The image query is built once with placeholder values and receives the real path and
        // modification time for each file through setParameter.
        getImageFilesFromUri(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            callback = { file ->

                // quickly lookup import and reimported models inside boxStore
                val modelQuery: Query<ModelFile> = boxModel.query()
                    .filter { it ->
                        val imageFile = it.imageFile
                        // This filter runs in memory over every stored model for each accepted
                        // file, and the path comparison ignores case.
                        val samePath = imageFile?.target?.path.equals(file.path, ignoreCase = true)
                        val sameLastModified =
                            imageFile?.target?.lastModified == file.lastModified()
                        val hasChecksum = imageFile?.target?.checksum != null
                        samePath && sameLastModified && hasChecksum
                    }
                    .build()
                val models = modelQuery.find()
                val model = if (models.isNotEmpty()) models.get(0) else null
                Log.d("SCANNER", "found model $model for file ${file.path}")

                // Import, reimport case
                if (model != null) {
                    Log.d("SCANNER", model.toString())
                    // drop models belonging to other users
                    if (model.serverToken == null || user == model.userEmail) {
                        // The id is recorded so the cloud phase does not add the same stored model
                        // a second time.
                        idsCloudModelsToBeExcluded.add(model.id)
                        addScannedFileToGalleryView(model)
                    }
                } else {

                    // Check if path corresponds to a downloaded model
                    var isCloudConversion = false
                    // Finds the stored image record for this exact path and modification time, as
                    // written by getImageFilesFromUri.
                    val imageFile = queryImage
                        .setParameter(ImageFile_.path, file.path)
                        .setParameter(ImageFile_.lastModified, file.lastModified())
                        .findFirst()

                    // or even check if checksum corresponds
                    if (imageFile != null) {
                        if (imageFile.checksum != null) {
                            // A cloud model whose checksum equals this photo's checksum means the
                            // photo has already been converted. The cloud model is linked to the
                            // local image and saved, so the next scan finds it through the model
                            // query.
                            val cloudModel = cloudModels.firstOrNull { item ->
                                val checksum = item.imageFile?.target?.checksum
                                checksum == imageFile.checksum
                            }
                            if (cloudModel != null) {
                                isCloudConversion = true
                                // The URL is recorded so the cloud phase skips this model.
                                urlsCloudModelsToBeExcluded.add(cloudModel.glbUrl!!)
                                cloudModel.imageFile?.target = imageFile
                                boxModel.put(cloudModel)
                                addScannedFileToGalleryView(cloudModel)
                            }
                        }
                        // Without a matching cloud model, the photo is shown through a new
                        // ModelFile that wraps its image record and is not saved to the box.
                        if (!isCloudConversion) {
                            val modelFile = ModelFile()
                            modelFile.imageFile!!.target = imageFile
                            addScannedFileToGalleryView(modelFile)
                        }
                    }
                }
            }
        )

        // ---------------------------
        // Cloud models lookup
        // ---------------------------
        val queryModel = boxModel.query()
            .equal(ModelFile_.glbUrl, "")
            .build()

        Log.d("SCANNER", "cloudModels count: " + cloudModels.size)
        // Each cloud model with a glbUrl that was not linked above is looked up by URL. An unknown
        // one is saved and shown. A known one is shown unless the first phase already showed that
        // same stored model.
        cloudModels.forEach { cloudModel ->
            val glbUrl = cloudModel.glbUrl
            if (glbUrl != null && !urlsCloudModelsToBeExcluded.contains(glbUrl)) {
                val file = queryModel
                    .setParameter(ModelFile_.glbUrl, glbUrl)
                    .findFirst()
                if (file == null) {
                    boxModel.put(cloudModel)
                    addScannedFileToGalleryView(cloudModel)
                } else {
                    if (!idsCloudModelsToBeExcluded.contains(file.id)) {
                        addScannedFileToGalleryView(file)
                    }
                }
            }
        }

        return gallery
    }

    /**
     * Hidden models are skipped. The list is updated on the worker thread and the adapter on the
     * UI thread, and the first item added hides the loading panel and spinner.
     */
    private fun addScannedFileToGalleryView(modelFile: ModelFile) {
        if (!modelFile.hidden) {
            gallery.add(modelFile)
            activity?.runOnUiThread {
                hideProgressIndicator()
                hideLoadingPanel()
                adapter.addItem(modelFile)
            }
        }
    }

    /**
     * Walks the JPEGs in MediaStore, most recently modified first, decides for each one whether it
     * has depth data or is a converted photo, and calls the callback synchronously on this thread
     * only for those files.
     */
    @Throws(Exception::class)
    private fun getImageFilesFromUri(
        externalContentUri: Uri,
        callback: (File) -> Unit
    ) {
        // A closed store ends the scan with no files and no progress.
        if (ObjectBox.boxStore.isClosed) return

        // Copies the stored preferences into SharedVariables so the loop below can check and
        // update the found-photo flag without reading preferences for every row.
        if (context != null) {
            SharedVariables.showNonOriginalGoogleCameraPhotos =
                SharedProperties.getBoolean(context!!, "show_google_camera_photos")
            SharedVariables.foundAtLeastOnePhoto =
                SharedProperties.getBoolean(context!!, "found_at_least_one_photo")
        }

        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATA
        )
        // The selection keeps files up to 31457280 bytes with MIME type image/jpeg or image/jpg. A
        // null context gives a null cursor, and the loop is then skipped.
        val cursor = context?.contentResolver?.query(
            externalContentUri,
            projection,
            "(${MediaStore.Images.Media.SIZE} <= ?) and (${MediaStore.Images.Media.MIME_TYPE}=? or ${MediaStore.Images.Media.MIME_TYPE}=? )",
            arrayOf("$MAX_PHOTO_SIZE", "image/jpeg", "image/jpg"),
            "${MediaStore.Images.Media.DATE_MODIFIED} DESC",
        )

        Log.d("SCANNER", "found ${cursor?.count} images @ $externalContentUri")
        Log.d("SCANNER", "boxImage count: ${boxImage.count()}")

        val queryImage =
            boxImage.query()
                .equal(ImageFile_.path, "")
                .equal(ImageFile_.lastModified, 0)
                .build()

        while (cursor!= null && cursor.moveToNext()) {
            // Cancellation is checked once per row, so a cancelled scan stops before the next
            // file.
            if (workerThread != null && workerThread!!.isCancelled) break
            val file = File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)))
            val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))

            // When SHOW_ALL_FILES is true, no file reaches the callback and only progress is
            // reported.
            if (!BuildConfig.SHOW_ALL_FILES) {
                var imageFile = queryImage
                    .setParameter(ImageFile_.path, file.path)
                    .setParameter(ImageFile_.lastModified, file.lastModified())
                    .findFirst()
                // For an unknown file, anything under 524288 bytes is marked as having no depth
                // and no record is stored. A larger file is read for depth and saved with an MD5
                // checksum only if depth is found. For a known file, the stored flag is reused and
                // a missing checksum is filled in.
                val depthExists: Boolean = if (imageFile == null) {
                    if (size < MIN_PHOTO_SIZE)
                        false
                    else {
                        try {
                            // use closes the stream even when the depth read throws.
                            val depthExists = FileInputStream(file).use { ImageDataReader.depthExists(it) }
                            try {
                                imageFile = ImageFile(
                                    path = file.path,
                                    checksum = if (depthExists) Utils.calculateMd5(file.path) else null,
                                    depthExists = depthExists,
                                    lastModified = file.lastModified(),
                                )
                                boxImage.put(imageFile)
                            } catch (e: Exception) {
                                // the detected depth flag is kept even if storing the image fails
                            }
                            depthExists
                        } catch (e: Exception) {
                            false
                        }
                    }
                } else {
                    var depthExists = imageFile.depthExists
                    if (depthExists && imageFile.checksum == null) {
                        imageFile.checksum = Utils.calculateMd5(file.path)
                        boxImage.put(imageFile)
                    }
                    depthExists
                }

                // For a known photo without depth or a checksum, an inexpensive timestamp
                // comparison against cloud models comes first. An MD5 is computed only on a
                // timestamp match, and a checksum match then marks the photo as converted so it is
                // accepted.
                if (!depthExists && imageFile != null && imageFile.checksum == null && (imageFile.lastModified != null)) {
                    val conversionCandidate =
                        cloudModels.stream().anyMatch { item -> item.imageFile?.target?.lastModified == imageFile?.lastModified }
                    if (conversionCandidate) {
                        val checksum = Utils.calculateMd5(file.path)
                        val alreadyConverted =
                            cloudModels.stream().anyMatch { item -> item.imageFile?.target?.checksum == checksum }
                        if (alreadyConverted) {
                            imageFile.checksum = checksum
                            imageFile.convertedPhoto = true
                            imageFile.shouldConvertTo3D = true
                            boxImage.put(imageFile)
                        }
                    }
                }

                if (depthExists || (imageFile != null && imageFile.shouldConvertTo3D)) {
                    // The first accepted photo sets the persistent flag, and later scans then use
                    // the small spinner instead of the full loading panel.
                    if (!SharedVariables.foundAtLeastOnePhoto && context != null) {
                        SharedVariables.foundAtLeastOnePhoto = true
                        SharedProperties.setBoolean(context!!, "found_at_least_one_photo", true)
                    }

                    callback.invoke(file)
                }
            }

            // Progress is posted for every row, whether it is accepted or not. The runnable may
            // run after the cursor is closed, hence the check. For example, position 49 of 200
            // rows gives 49 * 100 / 200 = 24 percent.
            activity?.runOnUiThread {
                if (cursor.isClosed) return@runOnUiThread
                val index = cursor.position
                val percent: Int = index * 100 / cursor.count
                updatePercentage(percent)
            }
        }
        cursor?.close()
    }

    /**
     * Copies the gallery first because the worker may still be adding to it. Each entry becomes a
     * TransferObject with its model id and its image id, or 0 without an image. indexOf on the
     * live list gives the tapped position, or -1 if the file is absent.
     */
    override fun onFileClicked(file: ModelFile) {
        val modelList = ArrayList<TransferObject>()
        val list = ArrayList(gallery)
        list.forEach { entity: ModelFile ->
            modelList.add(
                TransferObject(
                    entity.id,
                    entity.imageFile?.target?.id ?: 0,
                    canEdit = true,
                    canShare = true
                )
            )
        }
        val intent = Intent(activity, ModelViewerActivity::class.java)
        val bundle = Bundle()
        bundle.putString(Constants.INTENT_CONTENT_TYPE_KEY, Constants.INTENT_CONTENT_TYPE_SAVED_MODEL)
        bundle.putInt(Constants.INTENT_MODEL_INDEX_KEY, gallery.indexOf(file))
        bundle.putParcelableArrayList(Constants.INTENT_MODELS_LIST_KEY, modelList)
        intent.putExtras(bundle)
        // Clearing the visibility hint saves the scroll position before the viewer opens.
        userVisibleHint = false
        startActivity(intent)
    }

    /**
     * The message view is looked up in the activity rather than in the fragment view, and nothing
     * happens if either is missing.
     */
    fun showShingle(msg: CharSequence) {
        var view: TextView? = null
        if (activity != null) {
            view = activity!!.findViewById<TextView?>(R.id.msg_gallery_empty)
        }
        if (view != null) view.text = msg
        view?.visibility = ConstraintLayout.VISIBLE
    }

    fun hideShingle() {
        if (activity != null) {
            val view = activity!!.findViewById<TextView?>(R.id.msg_gallery_empty)
            view?.visibility = ConstraintLayout.GONE
        }
    }

    /**
     * Uses requireView, so it must run while the fragment has a view. It sets the percentage text
     * and the progress line value and makes both visible.
     */
    private fun updatePercentage(percent: Int) {
        val text = getString(R.string.msg_gallery_loading_progress, percent)
        var tv: TextView? = requireView().findViewById(R.id.msg_gallery_loading_percentage)
        if (tv != null) tv.text = text
        tv = requireView().findViewById(R.id.msg_gallery_loading_percentage)
        tv?.visibility = ConstraintLayout.VISIBLE
        var pb = requireView().findViewById<ProgressBar?>(R.id.progress_line)
        if (pb != null) pb.progress = percent
        pb = requireView().findViewById(R.id.progress_line)
        pb?.visibility = ConstraintLayout.VISIBLE
    }

    /**
     * Shows the full panel on a first run and otherwise only the animated spinner, as decided by
     * checkLoadingPanelShouldBeShown.
     */
    private fun showLoadingPanel() {
        if (checkLoadingPanelShouldBeShown()) {
            val cl: ConstraintLayout? =
                requireView().findViewById(R.id.gallery_loading_panel)
            cl?.visibility = ConstraintLayout.VISIBLE
        } else {
            val lav = requireView().findViewById<LottieAnimationView?>(R.id.progress_bar)
            lav?.visibility = ConstraintLayout.VISIBLE
        }
    }

    private fun hideLoadingPanel() {
        val cl: ConstraintLayout? =
            requireView().findViewById(R.id.gallery_loading_panel)
        cl?.visibility = ConstraintLayout.GONE
    }

    private fun hideProgressLine() {
        val pb = requireView().findViewById<ProgressBar?>(R.id.progress_line)
        pb?.visibility = ConstraintLayout.GONE
    }

    private fun hideProgressIndicator() {
        val lav = requireView().findViewById<LottieAnimationView?>(R.id.progress_bar)
        lav?.visibility = ConstraintLayout.GONE
    }

    /**
     * The cast works because GridLayoutManager extends LinearLayoutManager. The offset is the
     * first child's top minus the list's top padding, so a top of 40 with padding 16 gives 24. The
     * imported model reference is cleared so a later restore uses this position.
     */
    private fun saveScrollingPosition() {
        if (requireView().findViewById<RecyclerView?>(R.id.recyclerView_gallery) != null) {
            firstVisibleItemPosition =
                (requireView().findViewById<RecyclerView>(R.id.recyclerView_gallery).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val startView =
                requireView().findViewById<RecyclerView>(R.id.recyclerView_gallery).getChildAt(0)
            scrollingOffset =
                if (startView != null) startView.top - requireView().findViewById<RecyclerView>(R.id.recyclerView_gallery).paddingTop else 0
            SharedVariables.importedImageModel = null
        }
    }

    /**
     * When an imported model is set, the saved position becomes the last gallery entry whose image
     * path matches it. Otherwise a grid already scrolled past its first item is left unchanged.
     * After scrolling, the saved values are reset.
     */
    private fun restoreScrollingPosition() {
        if (requireView().findViewById<RecyclerView?>(R.id.recyclerView_gallery) != null) {
            if (SharedVariables.importedImageModel != null) {
                var itemIndex = -1
                var counter = -1
                for (obj: ModelFile in gallery) {
                    counter++
                    if (SharedVariables.importedImageModel?.imageFile?.target?.path != null) {
                        if (obj.imageFile?.target?.path == SharedVariables.importedImageModel?.imageFile?.target?.path) itemIndex =
                            counter
                    }
                }
                if (itemIndex >= 0) firstVisibleItemPosition = itemIndex
            } else {
                if ((requireView().findViewById<RecyclerView>(R.id.recyclerView_gallery).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0) return
            }
            (requireView().findViewById<RecyclerView>(R.id.recyclerView_gallery).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                firstVisibleItemPosition,
                scrollingOffset
            )
            scrollingOffset = 0
            // The offset is zeroed first and then copied into the position, so both end at zero.
            firstVisibleItemPosition = scrollingOffset
        }
    }

    /**
     * Holds a strong reference to the fragment. Its pre-execute, post-execute and cancel callbacks
     * run on the UI thread, and doInBackground runs on the thread pool.
     */
    private class ImageScanWorkerThread(
        val fragment: GalleryFragment
    ) :
        AsyncTask<Void, Void, List<ModelFile>>() {
        /**
         * Measured from construction, which happens just before execution, and used only for the
         * total-time log.
         */
        var scanStartTime: Long = System.currentTimeMillis()

        /**
         * Any exception during the scan is logged and turned into an empty list, which makes
         * onPostExecute show the empty-gallery message.
         */
        override fun doInBackground(vararg v: Void): List<ModelFile>? {
            try {
                return fragment.getFiles()
            } catch (e: Exception) {
                Log.d("SCANNER","exception: " + e.localizedMessage)
            }
            return ArrayList()
        }

        /**
         * Called instead of onPostExecute after cancel; clearing the flag lets the next resume or
         * swipe start a new scan.
         */
        override fun onCancelled(result: List<ModelFile>?) {
            fragment.fetchInProgress.set(false)
            fragment.hideLoadingPanel()
            fragment.hideProgressLine()
            fragment.hideProgressIndicator()
        }

        override fun onPreExecute() {
            fragment.hideShingle()
        }

        override fun onPostExecute(result: List<ModelFile>?) {
            Log.d("SCANNER","total time: ${System.currentTimeMillis() - scanStartTime} ms")
            fragment.fetchInProgress.set(false)
            fragment.hideLoadingPanel()
            fragment.hideProgressLine()
            fragment.hideProgressIndicator()
            // An empty result shows the empty message while the fragment is attached; any other
            // result restores the saved or imported scroll position.
            if (result!!.isEmpty() && fragment.isAdded) {
                val msg: CharSequence = fragment.getText(R.string.msg_gallery_empty)
                fragment.showShingle(msg)
            } else {
                fragment.restoreScrollingPosition()
            }
        }
    }
}
