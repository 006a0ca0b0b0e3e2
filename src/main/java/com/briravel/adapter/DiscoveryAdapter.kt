/*
 * Shows IData thumbnails in a RecyclerView and forwards a tap on any image to the
 * FileSelectionListener given at construction, which the adapter hands to each view holder it
 * creates.
 */
package com.briravel.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.briravel.R
import com.briravel.extention.loadImage
import com.briravel.model.IData
import com.briravel.util.FileSelectionListener

class DiscoveryAdapter(private val listener: FileSelectionListener)
  : RecyclerView.Adapter<DiscoveryAdapter.ImageViewHolder>() {

  private var mFiles: MutableList<IData> = ArrayList<IData>()

  /**
   * Returns the backing list itself, typed read-only. A later clear empties a list obtained here,
   * while setItems swaps in a new list instead.
   */
  fun getItems(): List<IData> {
    return mFiles
  }

  fun setItems(files: List<IData>) {
    // Copies the input, so the caller's list can change afterwards without affecting the rows.
    mFiles = files.toMutableList()
    notifyDataSetChanged()
  }

  fun clear() {
    mFiles.clear()
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return mFiles.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
    return ImageViewHolder.new(parent, listener)
  }

  override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
    holder.bind(mFiles[position])
  }

  class ImageViewHolder(itemView: View, private val listener: FileSelectionListener)
    : RecyclerView.ViewHolder(itemView) {

    private val imageView: ImageView

    init {
      imageView = itemView.findViewById(R.id.discoveryImageView)
    }

    fun bind(data: IData) {
      imageView.loadImage(data.thumbnailUrl)
      // The listener is set again on each bind because recycled holders show different items.
      imageView.setOnClickListener { listener.onFileClicked(data) }
    }

    companion object {

      fun new(viewGroup: ViewGroup, listener: FileSelectionListener) : ImageViewHolder  {
        val view = LayoutInflater.from(viewGroup.context)
          .inflate(R.layout.viewholder_discovery_image, viewGroup, false)
        return ImageViewHolder(view, listener)
      }
    }
  }
  }
