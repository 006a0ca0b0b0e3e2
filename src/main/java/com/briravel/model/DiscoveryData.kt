/*
 * Parcelable record of a model's URLs, optional title and optional creation timestamp.
 * writeToParcel and createFromParcel must keep the same order: four strings, then an int flag,
 * then the long only when the flag is set.
 */
package com.briravel.model

import android.os.Parcel
import android.os.Parcelable

data class DiscoveryData(override val glbUrl: String,
                          override val thumbnailUrl: String,
                          override val shareUrl: String,
                          override val title: String? = null,
                          var createTimestamp: Long?) : IData {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      writeString(glbUrl)
      writeString(thumbnailUrl)
      writeString(shareUrl)
      writeString(title)
      // A null timestamp writes only a 0 flag and no long. A value of 5 writes 1, then 5, which
      // createFromParcel reads back.
      createTimestamp?.run {
        writeInt(1)
        writeLong(this)
      } ?: writeInt(0)
    }
  }

  companion object CREATOR : Parcelable.Creator<DiscoveryData> {
    override fun createFromParcel(parcel: Parcel): DiscoveryData {
      return DiscoveryData(parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          if (parcel.readInt() != 0) parcel.readLong() else null)
    }

    override fun newArray(size: Int): Array<DiscoveryData?> {
      return arrayOfNulls(size)
    }
  }
}
