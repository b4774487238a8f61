/*
 * Gson model for listing replies: the "results" array becomes a list of results entries, and Gson
 * fills each field from the JSON key of the same name. has_photos is kept as a string and read
 * through isHas_photos.
 */
package com.solvitec.visitormanagement.changeLocation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The reply of the listing endpoints (locations, towers, offices, plans, events, meeting rooms).
 */
public class LocationModels {

    /**
     * Gson leaves this null when the reply has no "results" key.
     */
    @SerializedName("results")
    private ArrayList<results> resultsArrayList;

    public ArrayList<results> getResultsArrayList() {
        return resultsArrayList;
    }

    public static class results {
        private int id;
        private String name;
        private String slug;
        private String has_photos;
        private String schedule;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSlug() {
            return slug;
        }

        public String isHas_photos() {
            return has_photos;
        }

        public String getSchedule() {
            return schedule;
        }
    }
}
