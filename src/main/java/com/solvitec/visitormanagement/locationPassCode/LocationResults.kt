/*
 * Maps a JSON object through Gson: the results array becomes mLocationList and the next string
 * becomes nextUrl.
 */
package com.solvitec.visitormanagement.locationPassCode

import com.google.gson.annotations.SerializedName

data class LocationResults(@SerializedName("results")
                      var mLocationList:ArrayList<NewLocationModel>,@SerializedName("next")
                      var nextUrl:String) {
}
