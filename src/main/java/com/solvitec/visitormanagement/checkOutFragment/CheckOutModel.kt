/*
 * Describes the JSON body of a check-out listing, in the shape Gson deserializes it: a top-level
 * results array whose entries pair a guest with its event, location and plan, plus visit timing
 * fields. Gson fills fields by reflection, so the private and internal setters only restrict other
 * Kotlin code, not parsing. Properties without @SerializedName match JSON keys by their own names,
 * which is why several keep snake_case spellings.
 */
package com.solvitec.visitormanagement.checkOutFragment

import com.google.gson.annotations.SerializedName

class CheckOutModel {
    @SerializedName("results")
    val resultsList = ArrayList<Results>()

    inner class Results {
        @SerializedName("guest")
        var guest: Guest? = null
            internal set
        @SerializedName("event")
        var event: Event? = null
            internal set
        @SerializedName("location")
        var location: Location? = null
            internal set
        @SerializedName("plan")
        var plan: Plan? = null
            internal set
        // id and start_timestamp carry no annotation and are read from keys spelled exactly like
        // the property names.
        var id: String? = null
            private set

        var start_timestamp: String? = null
            private set
        // Unlike the other fields, these two keep public setters, so any code can change them
        // after parsing.
        @SerializedName("period_multiples")
        var periodMultiple: String? = null
        @SerializedName("units_required")
        var unitsRequired: String? = null
    }


    inner class Guest {
        var id: String? = null
            private set

        var slug: String? = null
            private set

        var name: String? = null
            private set

        var email: String? = null
            private set

        var mobile: String? = null
            private set

        var company_name: String? = null
            private set

        var photo: String? = null
            private set

        var id_proof: String? = null
            private set

        var id_proof_desc: String? = null
            private set

        var is_auth_person: String? = null
            private set

        var extra_info: String? = null
            private set
    }

    inner class Event {
        var id: Int = 0
            private set

        var name: String? = null
            private set

        var schedule: String? = null
            private set
    }

    inner class Location {

        var id: Int = 0
            private set

        var name: String? = null
            private set
        var slug: String? = null
            private set
    }

    inner class Plan {

        var id: Int = 0
            private set
        var name: String? = null
            private set
        var slug: String? = null
            private set
        /**
         * Number qualified by access_period_unit; stays 0 when the key is absent from the
         * response.
         */
        var access_period: Int = 0
            private set
        var access_period_unit: String? = null
            private set

    }
}
