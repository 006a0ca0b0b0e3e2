/*
 * Loads an image into an ImageView through Glide, from either a File or a path string. Glide
 * center-crops first and then rounds the corners of the cropped result. A color placeholder shows
 * until the image arrives. Both loaders return Glide's ViewTarget for the request.
 */
package com.briravel.extention

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import com.briravel.R
import java.io.File

/**
 * Corner radius in pixels that RoundedCorners uses in both loaders.
 */
const val CORNER_ROUND_INDEX = 15

/**
 * Disk caching is off here, so each load reads the file again instead of using a disk-cached copy.
 * The path loader keeps Glide's default caching.
 */
fun ImageView.loadImage(file: File): ViewTarget<ImageView, Drawable> {
    return Glide.with(this)
        .load(file)
        .apply(
            RequestOptions()
                .transforms(CenterCrop(), RoundedCorners(CORNER_ROUND_INDEX))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.color.imagePlaceholder)
        )
        .into(this)
}

/**
 * A null path loads nothing, so only the placeholder shows.
 */
fun ImageView.loadImage(path: String?): ViewTarget<ImageView, Drawable> {
    // The string is parsed as a Uri, so it may carry any scheme Glide can load.
    return Glide.with(this)
        .load(path?.let { Uri.parse(it) })
        .apply(
            RequestOptions()
                .transforms(CenterCrop(), RoundedCorners(CORNER_ROUND_INDEX))
                .placeholder(R.color.imagePlaceholder)
        )
        .into(this)
}
