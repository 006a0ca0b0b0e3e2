/*
 * Loads a list of sample 3D models from the network into a three-column grid and opens a viewer
 * when one is tapped. After the view is created, init sets up the grid and calls fetchAllImages,
 * which checks connectivity, shows the activity's progress bar and asks ApiService for samples.
 * Usable entries go to the adapter; failures, an empty result or no connection replace the grid
 * with the shingle text view. Swipe-to-refresh clears the adapter and fetches again, and the
 * options menu shows login or logout depending on whether an email is stored.
 */
package com.briravel.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.briravel.Constants
import com.briravel.R
import com.briravel.SharedProperties
import com.briravel.activity.ModelViewerActivity
import com.briravel.adapter.DiscoveryAdapter
import com.briravel.box.model.ModelFile
import com.briravel.model.DiscoveryData
import com.briravel.model.IData
import com.briravel.service.ApiService
import com.briravel.util.FileSelectionListener
import com.briravel.util.Utils
import io.reactivex.rxkotlin.toObservable
import org.apache.commons.lang3.StringUtils

class DiscoveryFragment : Fragment(), FileSelectionListener {
    /**
     * The adapter is a field, so it keeps its items while the fragment instance lives; init
     * attaches it to each newly created grid.
     */
    val adapter = DiscoveryAdapter(this)
    private val SPAN_COUNT = 3

    companion object {
        fun newInstance(): DiscoveryFragment {
            return DiscoveryFragment()
        }
    }

    /**
     * Defers to the FileSelectionListener implementation for ModelFile clicks.
     */
    override fun onFileClicked(file: ModelFile) {
        super.onFileClicked(file)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_discovery, container, false)

        setHasOptionsMenu(true)
        val swipeContainer: SwipeRefreshLayout = rootView.findViewById(R.id.swipeContainer_discovery)

        // The adapter is cleared before fetching so old items don't stay up if the new fetch
        // fails. The refresh spinner is turned off at once, because the fetch shows the activity's
        // progress bar instead.
        swipeContainer.setOnRefreshListener {
            adapter.clear()
            fetchAllImages()
            swipeContainer.isRefreshing = false
        }
        return rootView

    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // A null email, or a null context, counts as logged out and shows login.
        if (context?.let { SharedProperties.getString(it, "email") } != null) {
            menu.findItem(R.id.action_login)?.isVisible = false
            menu.findItem(R.id.action_logout)?.isVisible = true
        } else {
            menu.findItem(R.id.action_login)?.isVisible = true
            menu.findItem(R.id.action_logout)?.isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun init() {
        // requireView throws without a view, so init must run only after onCreateView has returned
        // one, as onViewCreated ensures.
        val grid = requireView().findViewById<RecyclerView>(R.id.recyclerView_discovery)
        grid.layoutManager = GridLayoutManager(activity, SPAN_COUNT)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_discovery).adapter = adapter
        fetchAllImages()
    }

    private fun fetchAllImages() {
        // When offline, it returns before showing the progress bar, so no spinner is left running.
        // Otherwise hideShingle clears any earlier message and brings the grid back.
        if (!Utils.isConnected(context)) {
            showShingle(getString(R.string.msg_no_internet_connection))
            return
        } else {
            hideShingle()
        }
        val fileList = mutableListOf<DiscoveryData>()
        showProgressBar()

        // The reply can arrive after the fragment is detached, so UI work is skipped unless a
        // context exists and the fragment is added.
        ApiService.getTop3dSamples { samplesList, errorMessage ->
            if (context != null && isAdded) {

                hideProgressBar()
                samplesList?.let {
                    for (discoveryEntity in it) {
                            // Entries lacking a model, thumbnail or share URL are skipped.
                            if (StringUtils.isNotEmpty(discoveryEntity.glbUrl) && StringUtils.isNotEmpty(discoveryEntity.thumbnailUrl) &&
                                    StringUtils.isNotEmpty(discoveryEntity.shareUrl)) {
                                // The non-null assertions hold because isNotEmpty is false for
                                // null.
                                fileList.add(
                                        DiscoveryData(
                                                discoveryEntity.glbUrl!!,
                                                discoveryEntity.thumbnailUrl!!,
                                                discoveryEntity.shareUrl!!,
                                                discoveryEntity.title,
                                                discoveryEntity.createTimestamp
                                        )
                                )
                        }
                    }
                    // The whole filtered list is emitted once and handed to setItems. For example,
                    // 5 entries with 2 missing a thumbnail give 3 grid items.
                    fileList.toObservable().toList().subscribe({ files -> adapter.setItems(files) },
                            { throwable -> handleError(throwable) })
                    // This also covers a reply whose entries were all filtered out.
                    if (fileList.size == 0) {
                        showShingle(getString(R.string.shingle_no_samples))
                    }

                } ?: run {
                    // A null sample list means the request failed, and the error text goes to a
                    // toast.
                    showShingle(getString(R.string.msg_connection_issues))
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun handleError(throwable: Throwable) {
        showShingle(getString(R.string.msg_connection_issues))
        Toast.makeText(activity, throwable.toString(), Toast.LENGTH_SHORT).show()
    }


    override fun onFileClicked(data: IData) {

        // The items are copied into an ArrayList because putParcelableArrayList needs one. indexOf
        // gives -1 if the tapped item is no longer in the list.
        val dataList = ArrayList(adapter.getItems())
        val intent = Intent(activity, ModelViewerActivity::class.java)
        val bundle = Bundle().apply {
            putString(Constants.INTENT_CONTENT_TYPE_KEY, Constants.INTENT_CONTENT_TYPE_MODEL_SAMPLE)
            putInt(Constants.INTENT_MODEL_INDEX_KEY, dataList.indexOf(data))
            putParcelableArrayList(Constants.INTENT_MODELS_LIST_KEY, dataList)
        }
        intent.putExtras(bundle)
        startActivity(intent)
    }


    /**
     * The message and the grid swap visibility, so only one of them shows at a time.
     */
    internal fun showShingle(message: String) {
        requireView().findViewById<TextView>(R.id.samples_shingle).text = message
        requireView().findViewById<RecyclerView>(R.id.recyclerView_discovery).visibility = GONE
        requireView().findViewById<TextView>(R.id.samples_shingle).visibility = VISIBLE
    }

    private fun hideShingle() {
        requireView().findViewById<TextView>(R.id.samples_shingle).text = ""
        requireView().findViewById<RecyclerView>(R.id.recyclerView_discovery).visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.samples_shingle).visibility = GONE
    }

    private fun showProgressBar() {
        // The progress bar sits in the activity's layout, so a null activity or a missing view
        // makes this do nothing.
        activity?.findViewById<LottieAnimationView>(R.id.progress_bar)?.visibility = VISIBLE
    }

    internal fun hideProgressBar() {
        activity?.findViewById<LottieAnimationView>(R.id.progress_bar)?.visibility = GONE
    }

    // A reply that comes after the view is gone can't hide the activity's progress bar, so it is
    // hidden here; a new view fetches again and shows it.
    override fun onDestroyView() {
        hideProgressBar()
        super.onDestroyView()
    }

}
