/*
 * Read-only URL and title contract shared by parcelable models such as DiscoveryData.
 */
package com.briravel.model

import android.os.Parcelable

interface IData : Parcelable {
  val glbUrl: String
  val thumbnailUrl: String
  val shareUrl: String
  val title: String?
}
