/*
 * Holds one Gson-mapped value, the JSON key show_app_popup_from, behind a getter and setter; it is
 * Serializable, so it can be put in a Bundle.
 */
package com.solvitec.visitormanagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GlanceModel implements Serializable {
    @SerializedName("show_app_popup_from")
    private String showSubscriptionDialogFrom;

    public String getShowSubscriptionDialogFrom() {
        return showSubscriptionDialogFrom;
    }

    public void setShowSubscriptionDialogFrom(String showSubscriptionDialogFrom) {
        this.showSubscriptionDialogFrom = showSubscriptionDialogFrom;
    }
}
