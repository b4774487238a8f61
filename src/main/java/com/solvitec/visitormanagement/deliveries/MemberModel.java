/*
 * Gson model for the members/listing/ reply, whose "results" array becomes a list of Results.
 * Results implements Serializable, which lets a member be put into a Bundle with putSerializable.
 */
package com.solvitec.visitormanagement.deliveries;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reply of members/listing/.
 */
public class MemberModel {

    /**
     * Gson leaves this null when the reply has no "results" key.
     */
    @SerializedName("results")
    private ArrayList<Results> resultArrayList;

    public ArrayList<Results> getResultArrayList() {
        return resultArrayList;
    }

    public static class Results implements Serializable {
        private int id;
        private String name;
        private String email;
        private String photo;
        private String mobile;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPhoto() {
            return photo;
        }

        public String getMobile() {
            return mobile;
        }
    }
}
