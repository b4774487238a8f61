/*
 * Each public getter swaps in a fresh MutableLiveData for one field, starts a network request
 * through getPaymentInfo, and returns that new holder. The shared callback writes all three
 * fields. Whichever holders the fields reference when the reply arrives get the list, its size and
 * the bank text together.
 */
package com.solvitec.visitormanagement.payFragment

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.RestClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Loads the payment QR codes and bank details and exposes them as [LiveData].*/
class PaymentViewModel {

    var mResultList = MutableLiveData<ArrayList<PaymentModel>>()
    var mResultSize = MutableLiveData<Int>()
    var mBankDetails = MutableLiveData<String>()

    /**
     * The holder is replaced before the request starts, so the returned LiveData carries no value
     * from earlier calls.
     */
    fun getResourceListSize(context: Context): LiveData<Int> {
        mResultSize = MutableLiveData()
        getPaymentInfo(context)
        return mResultSize
    }

    fun getResourceTypeList(context: Context): LiveData<ArrayList<PaymentModel>> {
        mResultList = MutableLiveData()
        getPaymentInfo(context)
        return mResultList
    }

    fun getBankDetails(context: Context):LiveData<String>{
        mBankDetails = MutableLiveData()
        getPaymentInfo(context)
        return mBankDetails
    }

    private fun getPaymentInfo(context: Context) {
        val apiService = RestClient.getClient(context).create(ApiRequests::class.java)
        val call = apiService.getPaymentInfo()
        call.enqueue(object : Callback<PaymentResults> {

            override fun onResponse(call: Call<PaymentResults>, response: Response<PaymentResults>) {
                // A successful reply with a body sets all three fields. For example, two entries
                // give a size of 2.
                if (response.isSuccessful && response.body() != null) {
                    mResultList.value = response.body()!!.results
                    mResultSize.value = response.body()!!.results.size
                    mBankDetails.value = response.body()!!.bank_details
                } else {
                    // A non-success code or a missing body is reported like a network failure:
                    // size 0, and a null list and bank text.
                    mResultSize.value = 0
                    mResultList.value = null
                    mBankDetails.value = null
                }
            }

            override fun onFailure(call: Call<PaymentResults>, t: Throwable) {
                mResultList.value = null
                mBankDetails.value = null
                mResultSize.value = 0
            }
        })
    }
}
