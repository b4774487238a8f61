/*
 * Gson model of the delivery list reply. The "results" array becomes a list of Results, each
 * holding an id, a label URL, a pick-up flag kept as text and a nested Member. Gson fills the
 * private fields directly, and only getters are offered.
 */
package com.solvitec.visitormanagement.pickupfragment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of the delivery list, locations/<slug>/delivery/?status=unpicked.
 */
public class PickupModel {

    @SerializedName("results")
    @Expose
    private ArrayList<Results> resultsList;

    /**
     * This is null when the reply has no "results" key, since Gson then leaves the field unset.
     */
    public ArrayList<Results> getResultsList() {
        return resultsList;
    }

    /**
     * One delivery: its label photo URL and the member it is for.
     */
    public static class Results {

        /**
         * This is 0 when the key is absent, because a missing int keeps its default.
         */
        @SerializedName("id")
        @Expose
        private int id;

        @SerializedName("label")
        @Expose
        private String label;

        /**
         * Kept as text: Gson turns a JSON boolean into "true" or "false".
         */
        @SerializedName("is_picked_up")
        @Expose
        private String is_picked_up;

        @SerializedName("member")
        @Expose
        private Member member;

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        /**
         * The getter is named like the field, not like a bean getter. PickupAdapter compares its
         * value with the text "false".
         */
        public String is_picked_up() {
            return is_picked_up;
        }

        public Member getMember() {
            return member;
        }
    }

    /**
     * This is the person a delivery is for. PickupAdapter shows name and email, and mobile is read
     * only through getMobile.
     */
    public static class Member {

        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("email")
        @Expose
        private String email;

        @SerializedName("mobile")
        @Expose
        private String mobile;

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getMobile() {
            return mobile;
        }
    }
}
