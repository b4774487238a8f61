package com.solvitec.visitormanagement.memberSearch

import com.solvitec.visitormanagement.CustomDialog
import java.io.IOException
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the check-in call's reply and reports the outcome through the activity's progress
 * dialog, dialogs and toasts.
 */
class CheckInUserCallback(private val activity: MemberSearchDialogActivity):Callback<ResponseBody> {


    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A successful HTTP reply can still carry "error": true in its JSON. In that case "detail"
        // is shown as a message. Otherwise "detail" is the time passed to the success dialog. A
        // reply that cannot be read closes the progress dialog and says so.
        if (response.isSuccessful && response.body() != null) {
            try {
                val body: String =
                    response.body()!!.string()
                val jsonObject = JSONObject(body)
                activity.progressDialog.dismiss()
                if (jsonObject.getBoolean("error")) {
                    activity.customToast.createToast(jsonObject.getString("detail"))
                } else {
                    val time = jsonObject.getString("detail")
                    activity.successDialog(time,"NORMAL")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                activity.progressDialog.dismiss()
                activity.customToast.createToast("The server's reply could not be read.")
            }
        } else {
            // An error body that is not JSON or has no "detail" closes the progress dialog and
            // shows the status code instead of the error dialog.
            try {
                val body: String = response.errorBody()!!.string()
                val jsonObject = JSONObject(body)
                activity.progressDialog.dismiss()
                activity.customDialog.universalDialog(
                    "Error",
                    "" + jsonObject.getString("detail"),
                    false,
                    false,
                    "Ok",
                    "",
                    object : CustomDialog.AlertDialogCallback {
                        override fun buttonPressed(buttonPosition: String?, passCode: String?) {
                            if (buttonPosition == "TOP") {
                                activity.customDialog.dismissDialog()
                            }
                        }
                    }
                )
            } catch (e: JSONException) {
                e.printStackTrace()
                activity.progressDialog.dismiss()
                activity.customToast.createToast("Check-in failed (error ${response.code()}).")
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The progress dialog always closes. Only IOException failures produce a message.
        activity.progressDialog.dismiss()
        if (t is IOException) {
            activity.customToast.createToast("The internet connection appears to be offline.")
        }
    }
}
