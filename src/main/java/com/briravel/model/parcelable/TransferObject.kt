/*
 * Parcelable carrier of two ids and two permission flags. writeToParcel emits two longs and then
 * the flags, and CREATOR reads them back in that same order, so the two must change together.
 */
package com.briravel.model.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable holder of a model id and an image id together with the edit and share permissions.
 */
data class TransferObject(
    val modelId: Long,
    val imageId: Long,
    val canEdit: Boolean,
    val canShare: Boolean
) : Parcelable {
  override fun describeContents(): Int = 0
  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeLong(modelId)
      writeLong(imageId)
      // Booleans travel as ints, 1 or 0. When reading, any nonzero int counts as true.
      writeInt(if (canEdit) 1 else 0)
      writeInt(if (canShare) 1 else 0)
    }
  }

  companion object CREATOR : Parcelable.Creator<TransferObject> {
    override fun createFromParcel(parcel: Parcel): TransferObject {
      return TransferObject(parcel.readLong(),
          parcel.readLong(),
          parcel.readInt() != 0,
          parcel.readInt() != 0)
    }

    override fun newArray(size: Int): Array<TransferObject?> {
      return arrayOfNulls(size)
    }
  }
}
