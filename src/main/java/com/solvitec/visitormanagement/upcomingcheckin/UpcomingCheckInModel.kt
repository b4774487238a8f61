/*
 * Holds the upcoming check-in response as read by Gson: the top-level "results" array fills
 * resultsList, and each entry nests one guest, plan, location and event. Fields without
 * @SerializedName take their JSON key from the field name, so snake_case names such as
 * company_name must match the server's keys exactly. Scalar and object fields start as 0 or null
 * and keep that value when a key is absent.
 */
package com.solvitec.visitormanagement.upcomingcheckin

import com.google.gson.annotations.SerializedName

class UpcomingCheckInModel {

    inner class Location {

        val id: Int = 0
        val name: String? = null
        val slug: String? = null
    }

    inner class Guest {

        val id: String? = null
        val name: String? = null
        val email: String? = null
        val slug: String? = null
        val company_name: String? = null
        val photo: String? = null
        val extra_info: String? = null
        val mobile: String? = null
        val is_auth_person: String? = null
        val id_proof: String? = null
        val id_proof_desc: String? = null

    }

    inner class Plan {
        val id: Int = 0
        val name: String? = null
        val access_period_unit: String? = null
        val access_period: Int = 0
        val slug: String? = null
    }

    inner class Event {
        val id: Int = 0
        val name: String? = null
        val schedule: String? = null
    }

    /**
     * One upcoming visit; the visit date, time and start timestamp stay raw strings with no
     * parsing here.
     */
    inner class Results {
        val id: String? = null

        @SerializedName("guest")
        var guest: Guest? = null
            internal set

        @SerializedName("plan")
        var plan: Plan? = null
            internal set

        @SerializedName("location")
        var location: Location? = null
            internal set

        @SerializedName("event")
        var event: Event? = null
            internal set

        @SerializedName("time_of_visit")
        var time_of_visit: String? = null

        @SerializedName("date_of_visit")
        var date_of_visit: String? = null

        /**
         * Read from the key units_required; these two values arrive as strings, not numbers.
         */
        @SerializedName("units_required")
        var unitsRequired: String? = null

        @SerializedName("period_multiples")
        var periodMultiple: String? = null

        val start_timestamp: String? = null
    }

    @SerializedName("results")
    val resultsList: ArrayList<Results> = ArrayList()
}
