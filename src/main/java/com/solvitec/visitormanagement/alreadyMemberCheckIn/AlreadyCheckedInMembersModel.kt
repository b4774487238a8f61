/*
 * Gson maps a response's results array into resultsList, turning each element into a Guest whose
 * fields stay null when absent. Guest implements Serializable, so a whole guest can be written
 * with Java serialization.
 */
package com.solvitec.visitormanagement.alreadyMemberCheckIn

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AlreadyCheckedInMembersModel {
    @SerializedName("results")
    val resultsList: ArrayList<Guest> = ArrayList()

    class Guest: Serializable {
        val company_name: String? = null
        val email: String? = null
        val extra_info: String? = null
        val id: String? = null
        val id_proof: String? = null
        val id_proof_desc: String? = null
        val mobile: String? = null
        val name: String? = null
        val photo: String? = null
        val slug: String? = null
    }
}
