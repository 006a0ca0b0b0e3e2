/*
 * Robolectric tests launch MainActivity against a fresh stub server and check the gallery and
 * discovery fragments. They cover which photos and cloud models the gallery lists, why a list is
 * empty, what a tap sends to the viewer, and that a gallery left mid-load ends its timer threads.
 * Photos are written into cacheDir and registered with MediaStoreProvider before launch, and share
 * uploads models to the stub server under a given email. launch waits until the progress line is
 * gone, which the tests treat as the end of a scan, and rescan repeats that wait after a pause and
 * resume.
 */
package com.briravel.fragment

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.TestSupport
import com.briravel.TestSupport.MediaStoreProvider
import com.briravel.TestSupport.Photos
import com.briravel.TestSupport.idleUntil
import com.briravel.activity.MainActivity
import com.briravel.box.ObjectBox
import com.briravel.box.model.ImageFile
import com.briravel.box.model.ModelFile
import com.briravel.model.parcelable.TransferObject
import com.briravel.service.ApiService
import com.briravel.util.Utils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class GalleryDiscoveryTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val images get() = ObjectBox.boxStore.boxFor(ImageFile::class.java)
    private val models get() = ObjectBox.boxStore.boxFor(ModelFile::class.java)

    @Before
    fun start() {
        server = TestSupport.startServer()
        SharedProperties.setBoolean(app, "first_launch", false)
        SharedProperties.setBoolean(app, "postpone_email", true)
        MediaStoreProvider.register()
    }

    @After
    fun stop() = server.stop()

    /**
     * Unlike the viewer tests, each name here is its own file.
     */
    private fun photo(name: String, bytes: ByteArray) =
        File(app.cacheDir, name).apply { writeBytes(bytes) }.also { MediaStoreProvider.files.add(it) }

    /**
     * Pads the depth photo to 600000 bytes. The unpadded copy in the first test is not listed.
     */
    private fun depthPhoto(name: String) = photo(name, Photos.appleOrXiaomi("Xiaomi").let {
        TestSupport.padded(it, 600000)
    })

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { waitForScan(it) }

    /**
     * Drains network and scan work until the progress line is gone.
     */
    private fun waitForScan(controller: ActivityController<MainActivity>) =
        idleUntil { controller.get().findViewById<View>(R.id.progress_line).visibility == View.GONE }

    /**
     * single() fails unless exactly one fragment of the type exists.
     */
    private fun gallery(controller: ActivityController<MainActivity>) =
        controller.get().supportFragmentManager.fragments.filterIsInstance<GalleryFragment>().single()

    private fun discovery(controller: ActivityController<MainActivity>) =
        controller.get().supportFragmentManager.fragments.filterIsInstance<DiscoveryFragment>().single()

    private fun rescan(controller: ActivityController<MainActivity>) {
        controller.pause().resume()
        waitForScan(controller)
    }

    /**
     * Returns null unless the label is visible, so a hidden message never matches.
     */
    private fun message(controller: ActivityController<MainActivity>, id: Int) =
        controller.get().findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    /**
     * Clears userId so the upload is made under the given email, and blocks until the callback
     * runs. The checksum links the model to a local photo, or to none when null.
     */
    private fun share(email: String, checksum: String?) {
        SharedProperties.setString(app, "email", email)
        SharedProperties.setString(app, "userId", null)
        var done = false
        ApiService.upload(app, "title", "{}".toByteArray(), TestSupport.jpeg(), null, checksum, 1L, false) { _, _, _ -> done = true }
        idleUntil { done }
    }

    @Test
    fun galleryListsDepthPhotosAndATapOpensTheViewer() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val found = depthPhoto("depth.jpg")
        photo("small.jpg", Photos.appleOrXiaomi("Xiaomi"))
        // small.jpg is the depth photo without padding, and plain.jpg is padded but has no depth.
        // Neither is listed, so only depth.jpg of the three counts.
        photo("plain.jpg", TestSupport.padded(TestSupport.jpeg(), 600000))
        val controller = launch()
        val fragment = gallery(controller)
        assertEquals(1, fragment.adapter.itemCount)
        val stored = images.query().build().find().single { it.path == found.path }
        assertEquals(Utils.calculateMd5(found.path), stored.checksum)

        // Tapping a model of a local image sends saved_model with that image's id.
        fragment.onFileClicked(ModelFile().apply { imageFile.target = stored })
        val viewer = shadowOf(controller.get()).nextStartedActivity
        assertEquals("saved_model", viewer.getStringExtra("intent_type"))
        val list = viewer.getParcelableArrayListExtra<TransferObject>("models_list")!!
        assertEquals(stored.id, list.single().imageId)

        // A second scan reuses the stored rows; a photo changed since counts as new.
        rescan(controller)
        // The box holds two rows, although only one photo is listed.
        assertEquals(2, images.count())
        found.setLastModified(found.lastModified() - 60000)
        rescan(controller)
        // The changed photo adds a row, and the list still shows one item.
        assertEquals(3, images.count())
        assertEquals(1, fragment.adapter.itemCount)
    }

    @Test
    fun galleryShowsWhyItIsEmpty() {
        // No storage permission has been granted yet, so the gallery says access is denied.
        val denied = launch()
        assertEquals(app.getString(R.string.msg_gallery_fs_access_denied), message(denied, R.id.msg_gallery_empty))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A Google Camera photo from another phone counts only with the setting on.
        photo("google.jpg", TestSupport.padded(Photos.googleTwoJpegs(), 600000))
        rescan(denied)
        assertEquals(app.getString(R.string.msg_gallery_empty), message(denied, R.id.msg_gallery_empty))
        // The About checkbox turns the setting on and purges the store, which still opens.
        denied.get().findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        denied.get().findViewById<CheckBox>(R.id.gCameraCheckBox).performClick()
        assertEquals(0, images.count())
        rescan(denied)
        assertEquals(1, gallery(denied).adapter.itemCount)
    }

    @Test
    fun galleryMergesTheUsersCloudModels() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val local = depthPhoto("local.jpg")
        share("owner@mail.example", Utils.calculateMd5(local.path))
        // One model is linked to the local photo's checksum and one to a checksum that no file
        // here has.
        share("owner@mail.example", "elsewhere")
        val controller = launch()
        // The model of the local photo is listed once, next to the one not on this phone.
        assertEquals(2, gallery(controller).adapter.itemCount)
        assertEquals(2, models.count())
        assertTrue(models.query().build().find().all { it.userEmail == "owner@mail.example" && it.serverToken != null })

        // Another user's shared models and hidden models are left out.
        share("other@mail.example", null)
        // Signed in now under the other email, the rescan lists one item.
        rescan(controller)
        assertEquals(1, gallery(controller).adapter.itemCount)
        // Hiding every stored model empties the list.
        models.query().build().find().forEach { it.hidden = true; models.put(it) }
        rescan(controller)
        assertEquals(0, gallery(controller).adapter.itemCount)
    }

    @Test
    fun galleryLeftWhileItsCloudModelsLoadStopsCleanly() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Counts live threads named Timer-, the default name java.util.Timer gives its threads.
        val timers = { Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith("Timer-") } }
        val before = timers()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The stub server answers nothing while its lock is held, so the user's models arrive
        // after the activity is gone.
        synchronized(server) {
            controller.setup().pause().stop().destroy()
        }
        // The server answers in turn, so this later request is answered after the gallery's.
        var answered = false
        ApiService.getUserModels(app) { _, _ -> answered = true }
        // Passes once the later reply is handled and no extra timer thread remains alive.
        idleUntil { answered && timers() == before }
    }

    @Test
    fun discoveryListsSamplesAndATapOpensTheViewer() {
        // Two shared models become two discovery samples.
        share("a@mail.example", null)
        share("a@mail.example", null)
        val controller = launch()
        val fragment = discovery(controller)
        idleUntil { fragment.adapter.itemCount == 2 }
        fragment.onFileClicked(fragment.adapter.getItems()[1])
        val viewer = shadowOf(controller.get()).nextStartedActivity
        assertEquals("model_sample", viewer.getStringExtra("intent_type"))
        // The tapped position, 1, is passed on as model_index.
        assertEquals(1, viewer.getIntExtra("model_index", -1))
        assertNotNull(viewer.getParcelableArrayListExtra<android.os.Parcelable>("models_list"))
    }

    @Test
    fun discoveryShowsWhyItHasNoSamplesAndRefreshes() {
        val controller = launch()
        val fragment = discovery(controller)
        val shingle = { message(controller, R.id.samples_shingle) }
        idleUntil { shingle() != null }
        assertEquals(app.getString(R.string.shingle_no_samples), shingle())

        share("b@mail.example", null)
        val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer_discovery)
        // The refresh listener is private, so reflection fetches it to call it as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val refresh = listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        idleUntil { fragment.adapter.itemCount == 1 }

        // With the server stopped, a refresh shows connection issues.
        server.stop()
        refresh.onRefresh()
        idleUntil { shingle() != null }
        assertEquals(app.getString(R.string.msg_connection_issues), shingle())

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // The missing network is reported at once, with no wait.
        refresh.onRefresh()
        assertEquals(app.getString(R.string.msg_no_internet_connection), shingle())
    }
}
