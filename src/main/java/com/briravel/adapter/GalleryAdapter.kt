/*
 * Displays ModelFile entries as image tiles with a caption and a cloud status icon, and passes
 * taps to the FileSelectionListener shared by all holders. Each bind takes the caption from the
 * share text or else the source image's date. For shared files it marks the tile by whether the
 * source image is readable, and it loads the image from the first source that is available.
 */
package com.briravel.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briravel.Constants
import com.briravel.R
import com.briravel.box.model.ModelFile
import com.briravel.extention.loadImage
import com.briravel.util.FileSelectionListener
import com.briravel.util.Utils
import java.io.File

class GalleryAdapter(private val listener: FileSelectionListener)
  : RecyclerView.Adapter<GalleryAdapter.ImageViewHolder>() {

  private var mFiles: MutableList<ModelFile> = ArrayList<ModelFile>()

  fun setItems(files: List<ModelFile>) {
    mFiles = files.toMutableList()
    notifyDataSetChanged()
  }

  fun clear() {
    mFiles.clear()
    notifyDataSetChanged()
  }

  fun addItem(item : ModelFile) {
    mFiles.add(item)
    // Notifies only the new last position, for example index 3 once a fourth item is appended, so
    // existing rows are not rebound.
    notifyItemInserted(mFiles.size - 1)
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

    private val imageView: ImageView = itemView.findViewById(R.id.viewholderImageView)
    private val textView = itemView.findViewById<TextView>(R.id.viewholderTextView)
    private val iconCloudOn = itemView.findViewById<RelativeLayout>(R.id.icon_cloud_on)
    private val iconCloudOff = itemView.findViewById<RelativeLayout>(R.id.icon_cloud_off)

    fun bind(file: ModelFile) {
      // Both icons and the alpha are reset first because holders are recycled; otherwise a tile
      // could keep the icon or dimming of the file it showed before.
      iconCloudOn.visibility = View.GONE
      iconCloudOff.visibility = View.GONE
      imageView.alpha = Constants.TRANSPARENCY_NONE

      // Share text when present, otherwise the source image's modification date
      val shareText : String? = file.shareText
      val lastModified = file.imageFile?.target?.lastModified
      val dateStr = if (lastModified != null) Utils.formatDate(lastModified) else ""

      textView.text = shareText ?: dateStr

      // Files without a shareUrl show neither icon and stay fully opaque.
      if (file.shareUrl != null) {

        //If we can read the source image, we know the model file is not cloud-only.
        if (Utils.canReadSourceImage(file)) {
          iconCloudOn.visibility = View.VISIBLE
        } else {
          iconCloudOff.visibility = View.VISIBLE
          imageView.alpha = Constants.TRANSPARENCY_HALF
        }
      }

      val sourceImagePath = file.imageFile?.target?.path
      val thumbnailPath = Utils.getModelThumbnail(imageView.context, file.localToken)
      val hasThumbnail = File(thumbnailPath).canRead()
      val thumbnailUrl = file.thumbnailUrl

      // Image priority is the readable model thumbnail on disk, then the source image file, then
      // thumbnailUrl; for example, with no readable thumbnail but a known source path, the source
      // file is loaded.
      if (hasThumbnail) {
        imageView.loadImage(File(thumbnailPath))
      } else if (sourceImagePath != null) {
        imageView.loadImage(File(sourceImagePath))
      } else {
        imageView.loadImage(thumbnailUrl)
      }
      imageView.setOnClickListener { listener.onFileClicked(file) }
    }

    companion object {
      fun new(viewGroup: ViewGroup, listener: FileSelectionListener) : ImageViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
          .inflate(R.layout.viewholder_gallery_image, viewGroup, false)
        return ImageViewHolder(view, listener)
      }
    }
  }
}
