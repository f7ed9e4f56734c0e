package com.pridenex.hynzz.addapp

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable

/**
 * An installed app as listed by AddAppActivity. Only name and packageName go into a Parcel: a
 * Drawable cannot, so icon is null after a trip through one.
 */
data class AppInfo(
    val name: String,
    val icon: Drawable?,
    val packageName: String
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(packageName)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AppInfo> {
            override fun createFromParcel(source: Parcel): AppInfo =
                AppInfo(source.readString()!!, null, source.readString()!!)

            override fun newArray(size: Int): Array<AppInfo?> = arrayOfNulls(size)
        }
    }
}
