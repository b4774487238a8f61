/*
 * Shows payment options. onCreateView starts one request for payment info, and its callback fills
 * in the bank details text and up to three QR images. The response's results list is kept in
 * mQrResults, which setData then reads, loading each entry's URL into an image slot with Glide and
 * hiding the slots left over. Sections with no data are set to GONE. Nothing changes when the call
 * fails or the view is gone before it returns.
 */
package com.solvitec.visitormanagement.bottomFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.RestClient
import com.solvitec.visitormanagement.payFragment.PaymentModel
import com.solvitec.visitormanagement.payFragment.PaymentResults

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayFragment : Fragment() {

    /**
     * Replaced as a whole by each successful response. setData handles sizes one to three only.
     */
    private var mQrResults = ArrayList<PaymentModel>()
    /**
     * A null value from the response hides the bank section; any other text, even an empty one,
     * shows it.
     */
    private var bankDetails: String? = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_pay, container, false)
        // The request is only queued here, so its callback runs after this view has been returned.
        getPaymentInfo()
        return rootView
    }

    // Shows one image per payment QR code and hides the unused slots
    private fun setData() {
        // A list longer than three matches no branch, so no image is loaded and all three slots
        // keep their layout defaults.
        if (mQrResults.size != 0 && context != null) {
            when (mQrResults?.size) {
                3 -> {
                    Glide.with(context!!).load(mQrResults?.get(0)?.url)
                        .into(this.view!!.findViewById<ImageView>(R.id.iv_code_1))
                    Glide.with(context!!).load(mQrResults?.get(1)?.url)
                        .into(this.view!!.findViewById<ImageView>(R.id.iv_code_2))
                    Glide.with(context!!).load(mQrResults?.get(2)?.url)
                        .into(this.view!!.findViewById<ImageView>(R.id.iv_code_3))
                }
                // Example: with two results, slot three is hidden, entry 0 goes to iv_code_1 and
                // entry 1 to iv_code_2.
                2 -> {
                    this.view!!.findViewById<RelativeLayout>(R.id.root_background_3).visibility =
                        View.GONE
                    Glide.with(context!!).load(mQrResults?.get(0)?.url)
                        .into(this.view!!.findViewById<ImageView>(R.id.iv_code_1))
                    Glide.with(context!!).load(mQrResults?.get(1)?.url)
                        .into(this.view!!.findViewById<ImageView>(R.id.iv_code_2))
                }
                // With one result, slots two and three are hidden and only iv_code_1 is loaded.
                1 -> {
                    this.view!!.findViewById<RelativeLayout>(R.id.root_background_2).visibility =
                        View.GONE
                    this.view!!.findViewById<RelativeLayout>(R.id.root_background_3).visibility =
                        View.GONE
                    Glide.with(context!!).load(mQrResults?.get(0)?.url)
                        .into(this.view!!.findViewById<ImageView>(R.id.iv_code_1))
                }

            }

        }
    }

    private fun getPaymentInfo() {
        val request: ApiRequests = RestClient.getClient(context).create(ApiRequests::class.java)
        val paymentInfo: Call<PaymentResults> = request.paymentInfo
        paymentInfo.enqueue(object : Callback<PaymentResults> {
            override fun onResponse(call: Call<PaymentResults>, response: Response<PaymentResults>) {
                // Returns early when the fragment's view is gone, because every step below looks
                // up views in it.
                view ?: return
                if (response.isSuccessful && response.body() != null) {
                    mQrResults = response.body()!!.results
                    bankDetails = response.body()!!.bank_details
                    if (bankDetails != null) {
                        view!!.findViewById<LinearLayout>(R.id.bank_detail_layout).visibility =
                            View.VISIBLE
                        view!!.findViewById<TextView>(R.id.tv_copy_bank_details).text = bankDetails
                    } else view!!.findViewById<LinearLayout>(R.id.bank_detail_layout).visibility =
                        View.GONE
                    // An empty list hides the online payment section and skips setData.
                    if (mQrResults?.size != 0) {
                        view!!.findViewById<LinearLayout>(R.id.pay_online_layout).visibility =
                            View.VISIBLE
                        setData()
                    } else view!!.findViewById<LinearLayout>(R.id.pay_online_layout).visibility =
                        View.GONE
                }
            }

            // On failure both sections keep their layout defaults and no retry is made.
            override fun onFailure(call: Call<PaymentResults>, t: Throwable) {

            }
        })
    }
}
