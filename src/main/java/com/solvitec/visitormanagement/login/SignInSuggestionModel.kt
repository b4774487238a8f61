/*
 * Holds one sign-in suggestion name and implements Parcelable by hand, writing and reading just
 * that one string.
 */
package com.solvitec.visitormanagement.login

import android.os.Parcel
import android.os.Parcelable

data class SignInSuggestionModel(var name: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SignInSuggestionModel> {
        override fun createFromParcel(parcel: Parcel): SignInSuggestionModel {
            // Reads back the single string written by writeToParcel; the !! throws if a null
            // string was read.
            return SignInSuggestionModel(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SignInSuggestionModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SignInSuggestionModel> = Creator()
    }

}
