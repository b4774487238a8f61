/*
 * Shared base for the app's activities. onCreate builds the dialog, toast and session helpers and
 * resolves the base URL, then exposes them as public fields so subclasses share one set per
 * activity. These fields stay null until super.onCreate has run, so subclasses must call it before
 * using them. setTheme locks screens reported as normal size to portrait and styles the status bar
 * by API level, and it takes effect only when a subclass calls it. CheckInternet sends error
 * messages through the activity's dialog.
 */
package com.solvitec.visitormanagement;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solvitec.visitormanagement.helper.CheckScreenSize;
import com.solvitec.visitormanagement.helper.CustomToast;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.IsLocationSelctedSession;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.solvitec.visitormanagement.session.PassCodeSession;

import java.util.Objects;

public class BaseActivity extends AppCompatActivity {

    public CustomToast customToast;
    public UserSessions userSessions;
    public IsLocationSelctedSession isLocationSelctedSession;
    public PassCodeSession passCodeSession;
    public LocationSessions locationSessions;
    public CustomDialog customDialog;
    public AppUrlSession appUrlSession;
    public String baseURL;
    /**
     * Created with the activity object. showDialogMsg reads customDialog, so it works only after
     * onCreate has set that field.
     */
    public CheckInternet checkInternetObj = new CheckInternet();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        customDialog = new CustomDialog(this);
        customToast = new CustomToast(BaseActivity.this);
        userSessions = new UserSessions(this);
        isLocationSelctedSession = new IsLocationSelctedSession(this);
        passCodeSession = new PassCodeSession(this);
        locationSessions = new LocationSessions(this);
        appUrlSession = new AppUrlSession(this);
        // baseURL keeps the value returned at creation, and this class never refreshes it
        // afterwards.
        baseURL = new URLClass(BaseActivity.this).appUrl();

    }





    public void setTheme() {

        // Objects.equals also accepts a null size name, and in that case the orientation is left
        // unlocked.
        if (Objects.equals(CheckScreenSize.getSizeName(BaseActivity.this), "normal")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only API 24 and above take this branch, because the test is greater than M. The call
        // replaces every system UI flag with the light-status-bar flag alone.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Covers API 21 to 23 only, and below 21 the status bar is left unchanged.
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColorBelowMarshmallow));
        }

    }

    /**
     * Tells the user that a request could not reach the server.
     */
    public class CheckInternet {
        /**
         * Always uses the title "Error", and the caller supplies the message text.
         */
        public void showDialogMsg(String message) {
            customDialog.errorAlertDialog("Error", message);
        }
    }
}
