/*
 * Gson model of the plan listing. "results" maps to a list of Results. Their fields have no
 * @SerializedName, so JSON keys must match the field names as written, such as
 * "number_of_enabled_resources".
 */
package com.solvitec.visitormanagement.planFragment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reply of plans/listing/.
 */
public class PlanModelInBottomSheet {

    @SerializedName("results")
    private ArrayList<Results> resultsArrayList;

    public ArrayList<Results> getResultsArrayList() {
        return resultsArrayList;
    }

    /**
     * Only this inner class is Serializable, so a single plan can travel in a Bundle while the
     * reply wrapper cannot.
     */
    public static class Results implements Serializable {
        private int id;
        private String name;
        /**
         * This count has meaning only together with access_period_unit, which carries its unit as
         * text.
         */
        private int access_period;
        private String access_period_unit;
        private int number_of_enabled_resources;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getAccess_period() {
            return access_period;
        }

        public String getAccess_period_unit() {
            return access_period_unit;
        }

        public int getNumber_of_enabled_resources() {
            return number_of_enabled_resources;
        }
    }
}
