package com.solvitec.visitormanagement.helper;

import android.content.Context;

import com.solvitec.visitormanagement.session.AppUrlSession;

/**
 * The tenant API base for the saved space, ending in "/": callers append the endpoint paths.
 */
public class URLClass {
    private final AppUrlSession appUrlSession;

    public URLClass(Context context) {
        appUrlSession = new AppUrlSession(context);
    }

    public String appUrl() {
        return "https://api.visitor-host.example/"
                + appUrlSession.getAppUrlStatus().get(AppUrlSession.SPACE_DOMAIN) + "/api/v1/";
    }
}
