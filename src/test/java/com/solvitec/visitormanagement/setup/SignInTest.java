/*
 * Covers kiosk start-up and sign-in under Robolectric: routing at launch from the stored sessions
 * and TenantApi's feature flags, entering the space name, signing in, the refused-device dialog,
 * forgotten and changed passwords, and location plus passcode set-up. Each test seeds TenantApi
 * and the session classes through the Application, launches a screen through AppRun, clicks or
 * types, then checks the next started activity, the toasts and what the sessions saved. The next()
 * and tap() helpers are package-visible because TowerPassCodeTest reuses them. In next(), the
 * started activity is only peeked at while waiting, which leaves it for AppRun.follow to open.
 */
package com.solvitec.visitormanagement.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.AppUrlActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.SelectLocationActivity;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.backgroundService.ActivityDialogForCheckDevices;
import com.solvitec.visitormanagement.locationPassCode.LocationPassCodeSetUp;
import com.solvitec.visitormanagement.locationPassCode.PassCodeInfoBottomSheet;
import com.solvitec.visitormanagement.login.ChangePasswordActivity;
import com.solvitec.visitormanagement.login.ForgotPasswordActivity;
import com.solvitec.visitormanagement.login.LoginScreen;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;
import com.solvitec.visitormanagement.passcode.SetupPassCode;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.solvitec.visitormanagement.session.IsLocationSelctedSession;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.solvitec.visitormanagement.session.PassCodeSession;
import com.solvitec.visitormanagement.towers.TowerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tenantapi.TenantApi;

/** Jobs 1 to 6: start-up routing, space name, sign-in, passwords, location and passcode set-up. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Every session object in this class is built on this Application, so the values a test seeds
     * are the ones the app reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startUpFetchesTheFeaturesRechecksTheSpaceAndRoutesBySessions() {
        AppRun.api();
        TenantApi.put("tenant.is_bhawan", "true");
        // The stored space says it is not bhawan. After launch, isbhawanGuest is true, which shows
        // start-up stored the server's value over it.
        new AppUrlSession(app).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", false);
        assertEquals(LoginScreen.class, AppRun.launch().getClass());
        assertEquals(true, new AppUrlSession(app).getAppUrlStatus().get("isbhawanGuest"));
        // is_coworking is kept as the string "true", not a boolean.
        assertEquals("true", new FeatureSession(app).getUserDetails().get("is_coworking"));

        signedIn();
        // With only a login session stored, launch routes to location and passcode set-up instead
        // of the sign-in screen.
        assertEquals(LocationPassCodeSetUp.class, AppRun.launch().getClass());

        TenantApi.put("features.tower_mgmt_enabled", "true");
        TenantApi.put("features.passcode_enabled", "false");
        new IsLocationSelctedSession(app).createIsSelectedSession(true, false);
        // With tower management on and a location marked selected, launch opens the towers; the
        // next launch shows the passcode flag does not change that.
        assertEquals(TowerActivity.class, AppRun.launch().getClass());
        TenantApi.put("features.passcode_enabled", "true");
        assertEquals(TowerActivity.class, AppRun.launch().getClass());

        // Replies that lack their fields keep the stored features and space.
        TenantApi.put("features", "{}");
        // A "null" tenant flag and an empty features object must leave the stored true and the
        // tower routing in place.
        TenantApi.put("tenant.is_bhawan", "null");
        assertEquals(TowerActivity.class, AppRun.launch().getClass());
        assertEquals(true, new AppUrlSession(app).getAppUrlStatus().get("isbhawanGuest"));
    }

    @Test
    public void spaceNameSavesTheSpaceAndItsLogoThenOpensSignIn() {
        AppRun.api();
        Activity screen = AppRun.launch();
        ((EditText) screen.findViewById(R.id.met_domain)).setText("greenpark");
        // proceed saves the space from the entered domain together with its display name from the
        // server.
        screen.findViewById(R.id.iv_proceed).performClick();
        assertEquals(LoginScreen.class, next(screen).getClass());
        HashMap<String, Object> space = new AppUrlSession(app).getAppUrlStatus();
        assertEquals("greenpark", space.get("spaceDomainGuest"));
        assertEquals("Green Park Workspaces", space.get("spacenameGuest"));
        // The logo is downloaded to external files under "png/small_logo" after the screen moves
        // on, so the test waits for a non-empty file.
        AppRun.waitFor(() -> new File(app.getExternalFilesDir("png"), "small_logo").length() > 0);
    }

    @Test
    public void blankSpaceNameIsIgnoredAndAnUnknownOneShowsTheServersDetail() {
        AppRun.api();
        Activity screen = AppRun.launch();
        // With the field empty, nothing happens: no toast after two seconds of idling.
        screen.findViewById(R.id.iv_proceed).performClick();
        AppRun.idle(Duration.ofSeconds(2));
        assertNull(ShadowToast.getLatestToast());

        ((EditText) screen.findViewById(R.id.met_domain)).setText("bluehill");
        screen.findViewById(R.id.iv_proceed).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No space named 'bluehill' was found. Please check the name.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // hasCreatedUrlGuest stays false, so the next launch would still ask for a space.
        assertEquals(false, new AppUrlSession(app).getAppUrlStatus().get("hasCreatedUrlGuest"));
    }

    @Test
    public void signInSavesTheManagerAndOpensLocationSetUp() {
        Activity screen = signInScreen();
        // "Kiosk@2024" is the password TenantApi accepts for this manager; the next test's
        // "Kiosk@2025" is the refused case.
        signIn(screen, "Kiosk@2024");
        assertEquals(LocationPassCodeSetUp.class, next(screen).getClass());
        // The stored key must equal AppRun.KEY, the key TenantApi hands out on sign-in.
        assertEquals(AppRun.KEY, new UserSessions(app).getUserDetails().get("key"));
        assertEquals("Welcome, Asha Rao!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersDetail() {
        Activity screen = signInScreen();
        signIn(screen, "Kiosk@2025");
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to sign in with the provided e-mail and password.", ShadowToast.getTextOfLatestToast());
        assertFalse(new UserSessions(app).checkLogin());
    }

    @Test
    public void refusedDeviceOpensTheDeviceDialogWhoseOkaySendsLogout() {
        Activity screen = signInScreen();
        // The device id is changed before submitting; with this id, sign-in must end in the device
        // dialog and leave no login session.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "blocked-tablet-09");
        signIn(screen, "Kiosk@2024");
        Activity dialog = next(screen);
        assertEquals(ActivityDialogForCheckDevices.class, dialog.getClass());
        assertEquals(app.getString(R.string.txtUnauthorizedAccess), text(dialog, R.id.tv_title));
        assertFalse(new UserSessions(app).checkLogin());

        List<Intent> sent = new ArrayList<>();
        // The receiver is registered on the local broadcast manager before the click, so the
        // LOGOUT_EVENT sent by the dialog's button is captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("LOGOUT_EVENT"));
        dialog.findViewById(R.id.btnUnlock).performClick();
        AppRun.idle(Duration.ofMillis(100));
        // The first captured broadcast must carry EXECUTE=OKAY, and the dialog must finish itself.
        assertEquals("OKAY", sent.get(0).getStringExtra("EXECUTE"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void suggestionCompletesTheEmailOnceAndNotYourSpaceGoesBack() {
        Activity screen = signInScreen();
        EditText name = screen.findViewById(R.id.met_user_name);
        name.setText("manager");
        tap(screen, "@greenpark.com");
        // The second suggestion tap must not add another domain: the address stays completed by
        // the first.
        tap(screen, "@gmail.com");
        assertEquals("manager@greenpark.com", name.getText().toString());

        screen.findViewById(R.id.tv_not_your_space).performClick();
        assertEquals(AppUrlActivity.class, AppRun.follow(screen).getClass());
    }

    @Test
    public void forgotPasswordChecksTheEmailThenMailsANewPassword() {
        Activity login = signInScreen();
        login.findViewById(R.id.tv_forgot_password).performClick();
        Activity screen = AppRun.follow(login);
        assertEquals(ForgotPasswordActivity.class, screen.getClass());
        EditText email = screen.findViewById(R.id.met_forgot_password);
        email.setText("manager@greenpark");
        screen.findViewById(R.id.btn).performClick();
        // "manager@greenpark" has no dot in its domain, so the field shows an error and no request
        // is made.
        assertEquals("Please enter a valid email", String.valueOf(email.getError()));

        email.setText("manager@greenpark.example");
        screen.findViewById(R.id.btn).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("A new password has been sent to manager@greenpark.example.", ShadowToast.getTextOfLatestToast());
        // TenantApi.lastMail returns the last mail sent to the address, and it must contain the
        // new password text.
        assertTrue(TenantApi.lastMail("manager@greenpark.example").contains("Your new password"));
    }

    @Test
    public void changePasswordNeedsMatchingFieldsAndTheOldPassword() {
        Activity account = AppRun.home();
        account.findViewById(R.id.iv_guest_card).performClick();
        account = AppRun.follow(account);
        ((RecyclerView) account.findViewById(R.id.rv_accounts)).scrollToPosition(10);
        tap(account, "Change Password");
        Activity screen = AppRun.follow(account);
        assertEquals(ChangePasswordActivity.class, screen.getClass());
        EditText confirm = screen.findViewById(R.id.met_confirm_password);
        // The wrong old password is kept through the first two clicks: the mismatch is caught on
        // the form, and then the server refuses the old one.
        type(screen, R.id.met_old_password, "Kiosk@2023");
        type(screen, R.id.met_new_password, "Garden#2025");
        confirm.setText("Garden#2026");
        screen.findViewById(R.id.btn).performClick();
        assertEquals("Password doesn't match!", String.valueOf(confirm.getError()));

        confirm.setText("Garden#2025");
        screen.findViewById(R.id.btn).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Your old password is incorrect.", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.met_old_password, "Kiosk@2024");
        screen.findViewById(R.id.btn).performClick();
        // On success the screen finishes itself, so the wait ends on isFinishing rather than on a
        // toast.
        AppRun.waitFor(screen::isFinishing);
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationSetUpListsAndSearchesLocationsThenSavesThePickAndPasscode() {
        AppRun.api();
        new AppUrlSession(app).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", false);
        signedIn();
        Activity screen = AppRun.launch();
        RecyclerView rows = screen.findViewById(R.id.rv_location);
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 2);

        SearchView search = screen.findViewById(R.id.searchLocations);
        // Two terms typed before either answer arrives: the list shows the match once. The
        // keyboard is hidden after clearing with no view focused.
        search.setQuery("indi", false);
        search.setQuery("indira", false);
        // A fixed wait is used instead of polling, because a count of 1 could appear after the
        // first answer and pass before the second one lands.
        long answered = System.currentTimeMillis() + 1500;
        AppRun.waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(1, rows.getAdapter().getItemCount());
        search.setQuery("", false);
        // Clearing the query reloads the full list, which is expected to hold both locations again
        // after two seconds.
        long reloaded = System.currentTimeMillis() + 2000;
        AppRun.waitFor(() -> System.currentTimeMillis() > reloaded);
        assertEquals(2, rows.getAdapter().getItemCount());

        TextView message = screen.findViewById(R.id.tv_passcode_message);
        Spanned spans = (Spanned) message.getText();
        // The first ClickableSpan in the passcode message opens PassCodeInfoBottomSheet, found by
        // scanning the fragment manager; its list is expected to hold three items.
        spans.getSpans(0, spans.length(), ClickableSpan.class)[0].onClick(message);
        AppRun.idle(Duration.ofMillis(500));
        Fragment sheet = null;
        for (Fragment f : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f instanceof PassCodeInfoBottomSheet) sheet = f;
        }
        assertEquals(3, ((RecyclerView) sheet.requireView().findViewById(R.id.rv_bottom)).getAdapter().getItemCount());
        sheet.requireView().findViewById(R.id.tv_close).performClick();

        tap(screen, "Koramangala");
        // "12" is too short for a passcode and gives a toast. "1234" is then accepted, saved with
        // the picked location's slug, and opens the home.
        type(screen, R.id.otp_view, "12");
        screen.findViewById(R.id.btn).performClick();
        assertEquals("Please enter a valid passcode", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.otp_view, "1234");
        screen.findViewById(R.id.btn).performClick();
        assertEquals(NewHomeActivity.class, next(screen).getClass());
        assertEquals("koramangala", new LocationSessions(app).getLocationDetails().get("slug"));
        assertEquals("1234", new PassCodeSession(app).getUserDetails().get("pass"));
        assertEquals(true, new IsLocationSelctedSession(app).getSelectedLocationStatus().get("hasCreatedCode"));
    }

    @Test
    public void olderLocationScreenSavesThePickAndOpensPasscodeSetUp() {
        AppRun.api();
        new AppUrlSession(app).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", false);
        signedIn();
        Activity setUp = AppRun.launch();
        // The older screen is started directly from the set-up activity rather than reached by
        // routing.
        Activity screen = AppRun.start(new Intent(setUp, SelectLocationActivity.class));
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        tap(screen, "Indiranagar");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetupPassCode.class.getName(), started.getComponent().getClassName());
        // The pick is saved and SetupPassCode is started with SOURCE=SELECT_LOCATION.
        assertEquals("SELECT_LOCATION", started.getStringExtra("SOURCE"));
        assertEquals("indiranagar", new LocationSessions(app).getLocationDetails().get("slug"));
    }

    private void signedIn() {
        // Stores a login session with AppRun.KEY directly, so tests can skip the sign-in screen.
        new UserSessions(app).createLoginSession("asha-rao", "Asha Rao", "7", AppRun.KEY, "manager@greenpark.example");
    }

    /** The sign-in screen of a kiosk whose space was entered. */
    private Activity signInScreen() {
        AppRun.api();
        // A stored space makes launch open the sign-in screen, not the space-name screen.
        new AppUrlSession(app).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", false);
        return AppRun.launch();
    }

    private static void signIn(Activity screen, String password) {
        type(screen, R.id.met_user_name, "manager@greenpark.example");
        type(screen, R.id.met_user_password, password);
        screen.findViewById(R.id.btn).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the screen that this one opens, then follows it. */
    static Activity next(Activity screen) {
        // Peeks rather than takes the started intent, so AppRun.follow can still open it.
        AppRun.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return AppRun.follow(screen);
    }

    /** Taps the clickable view (a list row, a button) that shows this text. */
    static void tap(Activity screen, String text) {
        AppRun.idle(Duration.ofMillis(100));
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches, ignoring case, any view whose text contains the string,
        // and the first match is used. An empty result throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        // A row's TextView is usually not clickable itself, so the loop climbs to the nearest
        // clickable ancestor such as the row container.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRun.idle(Duration.ofMillis(100));
    }
}
