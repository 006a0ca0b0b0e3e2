/*
 * Feeds one ModelViewerFragment per gallery entry to a swipeable pager and tracks which one is on
 * screen in activeFragment.
 */
package com.briravel.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.briravel.activity.ModelViewerActivity
import com.briravel.box.model.ModelFile
import com.briravel.fragment.ModelViewerFragment

class ModelViewerSwipeAdapter(
    private val modelViewerActivity: ModelViewerActivity,
    private val gallery: List<ModelFile>,
    fm: FragmentManager,
) : FragmentStatePagerAdapter(fm) {

    var activeFragment: ModelViewerFragment? = null

    override fun getItem(index: Int): Fragment {
        // Each fragment gets the viewer activity, the whole gallery and its own position as index.
        return ModelViewerFragment.newInstance().apply {
            this.setParent(modelViewerActivity)
            this.gallery = this@ModelViewerSwipeAdapter.gallery
            this.index = index
        }
    }

    override fun getCount(): Int = gallery.size

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        // Gallery and index are set again here because the state adapter can restore fragments
        // from saved state without calling getItem. Any other object leaves activeFragment null.
        val fragment = obj as? ModelViewerFragment
        fragment?.gallery = gallery
        fragment?.index = position
        activeFragment = fragment
    }
}
