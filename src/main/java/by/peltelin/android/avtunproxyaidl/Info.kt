/*
 * Carries five boolean status flags between processes as a Parcelable. writeToParcel stores each
 * flag as an int, 1 or 0, and CREATOR reads them back in the same order, so any nonzero int
 * becomes true.
 */
package by.peltelin.android.avtunproxyaidl

import android.os.Parcel
import android.os.Parcelable

class Info(
    val started: Boolean,
    val vpnPermissionGranted: Boolean,
    val protected: Boolean,
    val inWhiteList: Boolean,
    val inBlackList: Boolean
): Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            this.writeInt(if (started) 1 else 0)
            this.writeInt(if (vpnPermissionGranted) 1 else 0)
            this.writeInt(if (protected) 1 else 0)
            this.writeInt(if (inWhiteList) 1 else 0)
            this.writeInt(if (inBlackList) 1 else 0)
        }
    }

    /**
     * The Android parcel framework looks this object up by the name CREATOR. Its five reads must
     * follow the write order exactly, or values land in the wrong fields.
     */
    companion object CREATOR : Parcelable.Creator<Info> {
        override fun createFromParcel(parcel: Parcel): Info {
            return with(parcel) {
                Info(
                    this.readInt() != 0,
                    this.readInt() != 0,
                    this.readInt() != 0,
                    this.readInt() != 0,
                    this.readInt() != 0)
            }
        }

        override fun newArray(size: Int): Array<Info?> {
            return arrayOfNulls(size)
        }
    }
}
