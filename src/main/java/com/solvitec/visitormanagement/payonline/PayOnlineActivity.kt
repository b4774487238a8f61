/*
 * Shows payment images and bank text fetched by its own request rather than through
 * PaymentViewModel. onCreate inflates the layout and only then calls getPaymentInfo. Its callback
 * stores the results in the two fields, toggles the sections and calls setData to fill up to three
 * image slots. On failure, or on a non-success reply, the layout stays as inflated.
 */
package com.solvitec.visitormanagement.payonline

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.RestClient
import com.solvitec.visitormanagement.payFragment.PaymentModel
import com.solvitec.visitormanagement.payFragment.PaymentResults
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Activity that shows the payment QR codes and bank details.*/
class PayOnlineActivity : BaseActivity() {

    /**
     * Replaced wholesale by the response list. setData reads only from this field.
     */
    private var mQrResults = ArrayList<PaymentModel>()
    private var bankDetails:String? =""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme()
        setContentView(R.layout.activity_pay_online)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // Must follow setContentView, since the callback resolves views by id.
        getPaymentInfo()

    }

    private fun setData() {
        // An empty list draws nothing. Sizes above three match no branch, so no image is loaded.
        if (mQrResults.size != 0) {
            when (mQrResults.size) {
                // With one entry the second and third slots are removed, leaving only the first
                // image.
                1 -> {
                    findViewById<RelativeLayout>(R.id.root_background_2).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.root_background_3).visibility = View.GONE
                    Glide.with(this).load(mQrResults[0].url).into(findViewById<ImageView>(R.id.iv_code_1))
                }
                // With two entries only the third slot is removed.
                2 -> {
                    findViewById<RelativeLayout>(R.id.root_background_3).visibility = View.GONE
                    Glide.with(this).load(mQrResults[0].url).into(findViewById<ImageView>(R.id.iv_code_1))
                    Glide.with(this).load(mQrResults[1].url).into(findViewById<ImageView>(R.id.iv_code_2))

                }
                // All three slots keep their inflated visibility.
                3 -> {
                    Glide.with(this).load(mQrResults[0].url).into(findViewById<ImageView>(R.id.iv_code_1))
                    Glide.with(this).load(mQrResults[1].url).into(findViewById<ImageView>(R.id.iv_code_2))
                    Glide.with(this).load(mQrResults[2].url).into(findViewById<ImageView>(R.id.iv_code_3))
                }
            }
        }
    }

    private fun getPaymentInfo() {
        val apiService: ApiRequests = RestClient.getClient(this).create(ApiRequests::class.java)
        val call = apiService.getPaymentInfo()
        call.enqueue(object : Callback<PaymentResults> {

            override fun onResponse(call: Call<PaymentResults>, response: Response<PaymentResults>) {
                if (response.isSuccessful && response.body() != null) {
                    mQrResults = response.body()!!.results
                    bankDetails = response.body()!!.bank_details
                    // A null bank_details hides the bank section. Any other value, even an empty
                    // string, is shown as the copy text.
                    if (bankDetails!=null) {
                        findViewById<LinearLayout>(R.id.bank_detail_layout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_copy_bank_details).text = bankDetails
                    }
                    else{
                        findViewById<LinearLayout>(R.id.bank_detail_layout).visibility = View.GONE
                    }
                    // setData is reached only with a non-empty list, so from this path it always
                    // sees at least one entry.
                    if (mQrResults.size != 0){
                        findViewById<LinearLayout>(R.id.pay_online_layout).visibility = View.VISIBLE
                        setData()
                    }
                    else{
                        findViewById<LinearLayout>(R.id.pay_online_layout).visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<PaymentResults>, t: Throwable) {
            }
        })
    }
}
