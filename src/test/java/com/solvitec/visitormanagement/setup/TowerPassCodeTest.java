/*
 * Covers the set-up steps after a location is chosen: picking a tower and then an office, skipping
 * towers to set a passcode, changing the passcode, and resetting a forgotten one by signing in
 * again. Tests seed TenantApi and the session classes through the Application, reach a screen
 * through AppRun or the SignInTest helpers next() and tap(), and check the started intent's SOURCE
 * extra and the values saved in TowerSession, OfficeSession and PassCodeSession. The passcode
 * tests start from AppRun.home(), where the stored passcode is 1234.
 */
package com.solvitec.visitormanagement.setup;

import static com.solvitec.visitormanagement.setup.SignInTest.next;
import static com.solvitec.visitormanagement.setup.SignInTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.SelectLocationActivity;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.office.OfficeActivity;
import com.solvitec.visitormanagement.passcode.ChangePassCodeActivity;
import com.solvitec.visitormanagement.passcode.ForgotPassCodeActivity;
import com.solvitec.visitormanagement.passcode.SetupPassCode;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.IsLocationSelctedSession;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.solvitec.visitormanagement.session.OfficeSession;
import com.solvitec.visitormanagement.session.PassCodeSession;
import com.solvitec.visitormanagement.session.TowerSession;
import com.solvitec.visitormanagement.towers.TowerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tenantapi.TenantApi;

/** Jobs 7 to 11: tower, office, set, change and forgotten passcode. */
@RunWith(RobolectricTestRunner.class)
public class TowerPassCodeTest {

    /**
     * All sessions here are built on this Application, so seeded and saved values meet.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void towerPickIsSavedAndOpensTheTowersOffices() {
        Activity screen = towerScreen();
        // Tapping the tower saves its slug and "has_created_session" as the string "true", then
        // opens its offices.
        tap(screen, "Tower A");
        Activity offices = next(screen);
        assertEquals(OfficeActivity.class, offices.getClass());
        assertEquals("tower-a", new TowerSession(app).getTowerDetails().get("slug"));
        assertEquals("true", new TowerSession(app).getTowerDetails().get("has_created_session"));
        RecyclerView rows = offices.findViewById(R.id.recyclerView);
        // The adapter is set only once the offices load, so the count is read after that.
        AppRun.waitFor(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void officePickIsSavedAndOpensTheHome() {
        Activity towers = towerScreen();
        tap(towers, "Tower B");
        Activity screen = next(towers);
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rows.getAdapter() != null);
        // Tapping the office saves its slug and starts MainActivity with SOURCE=OFFICE.
        tap(screen, "B-310 Kite Studio");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("OFFICE", started.getStringExtra("SOURCE"));
        assertEquals("b-310", new OfficeSession(app).getOfficeDetails().get("slug"));
    }

    @Test
    public void skippingTheTowerSetsAPasscodeThatBothFieldsMustMatch() {
        AppRun.api();
        // Only tower management is switched on here; the passcode flag keeps TenantApi's value.
        TenantApi.put("features.tower_mgmt_enabled", "true");
        new AppUrlSession(app).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", false);
        signedIn();
        Activity setUp = AppRun.launch();
        Activity select = AppRun.start(new Intent(setUp, SelectLocationActivity.class));
        RecyclerView rows = select.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rows.getAdapter() != null);
        tap(select, "Koramangala");
        Activity towers = AppRun.follow(select);
        assertEquals(TowerActivity.class, towers.getClass());
        // Skip leads straight to passcode set-up.
        towers.findViewById(R.id.skip_relative_layout).performClick();
        Activity screen = AppRun.follow(towers);
        assertEquals(SetupPassCode.class, screen.getClass());

        type(screen, R.id.met_pass_code, "1234");
        // "1243" does not match "1234", so the click must start nothing.
        type(screen, R.id.met_confirm_pass_code, "1243");
        screen.findViewById(R.id.tv_set_passcode).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        type(screen, R.id.met_confirm_pass_code, "1234");
        screen.findViewById(R.id.tv_set_passcode).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // SOURCE=PASSCODE; the passcode is saved and the location marked as having its code set.
        assertEquals("PASSCODE", started.getStringExtra("SOURCE"));
        assertEquals("1234", new PassCodeSession(app).getUserDetails().get("pass"));
        assertEquals(true, new IsLocationSelctedSession(app).getSelectedLocationStatus().get("hasCreatedCode"));
    }

    @Test
    public void changePasscodeRefusesAWrongOldPasscode() {
        Activity screen = changePasscodeScreen();
        // "9999" is not the stored 1234. A toast appears, the stored passcode is unchanged, and
        // the screen stays open.
        type(screen, R.id.met_old_passcode, "9999");
        type(screen, R.id.met_new_passcode, "4321");
        type(screen, R.id.met_confirm_passcode, "4321");
        screen.findViewById(R.id.btn).performClick();
        assertEquals("Old Passcode doesn't match.Please enter correct passcode", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", new PassCodeSession(app).getUserDetails().get("pass"));
        assertFalse(screen.isFinishing());

        // Only the old field is corrected; the new and confirm fields still hold 4321, which is
        // then saved and the screen finishes.
        type(screen, R.id.met_old_passcode, "1234");
        screen.findViewById(R.id.btn).performClick();
        assertEquals("4321", new PassCodeSession(app).getUserDetails().get("pass"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgotPasscodeSignsInAgainThenResetsThePasscode() {
        Activity change = changePasscodeScreen();
        change.findViewById(R.id.tv_forgot_password).performClick();
        Activity screen = AppRun.follow(change);
        assertEquals(ForgotPassCodeActivity.class, screen.getClass());
        EditText email = screen.findViewById(R.id.met_email_address);
        // The email comes from the login session and is locked, so only the password can be
        // entered.
        assertEquals("manager@greenpark.example", email.getText().toString());
        assertFalse(email.isEnabled());

        // "Kiosk@2025" is refused with the server's sign-in message; "Kiosk@2024" then succeeds.
        type(screen, R.id.et_password, "Kiosk@2025");
        screen.findViewById(R.id.btn).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to sign in with the provided e-mail and password.", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.et_password, "Kiosk@2024");
        screen.findViewById(R.id.btn).performClick();
        Activity reset = next(screen);
        assertEquals(SetupPassCode.class, reset.getClass());
        // SetupPassCode is reused, titled "Reset Passcode", and reports SOURCE=RESET_PASSCODE.
        assertEquals("Reset Passcode", ((TextView) reset.findViewById(R.id.tv_pass_code)).getText().toString());
        type(reset, R.id.met_pass_code, "4321");
        type(reset, R.id.met_confirm_pass_code, "4321");
        reset.findViewById(R.id.tv_set_passcode).performClick();
        Intent started = shadowOf(reset).getNextStartedActivity();
        assertEquals("RESET_PASSCODE", started.getStringExtra("SOURCE"));
        assertEquals("4321", new PassCodeSession(app).getUserDetails().get("pass"));
    }

    /** A kiosk with tower management on and the passcode off, its location chosen: the splash opens the towers. */
    private Activity towerScreen() {
        AppRun.api();
        TenantApi.put("features.tower_mgmt_enabled", "true");
        TenantApi.put("features.passcode_enabled", "false");
        new AppUrlSession(app).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", false);
        signedIn();
        // The location is stored and marked selected, and the passcode is off, so launch goes
        // straight to the towers, which are expected to number two.
        new LocationSessions(app).createLocationSession("1", "koramangala", "Koramangala", "true");
        new IsLocationSelctedSession(app).createIsSelectedSession(true, false);
        Activity screen = AppRun.launch();
        assertEquals(TowerActivity.class, screen.getClass());
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getItemCount());
        return screen;
    }

    /** Home, the account card, then Change Passcode. */
    private Activity changePasscodeScreen() {
        Activity home = AppRun.home();
        home.findViewById(R.id.iv_guest_card).performClick();
        Activity account = AppRun.follow(home);
        ((RecyclerView) account.findViewById(R.id.rv_accounts)).scrollToPosition(10);
        tap(account, "Change Passcode");
        Activity screen = AppRun.follow(account);
        assertEquals(ChangePassCodeActivity.class, screen.getClass());
        return screen;
    }

    private void signedIn() {
        // A direct login session with AppRun.KEY, as in SignInTest.
        new UserSessions(app).createLoginSession("asha-rao", "Asha Rao", "7", AppRun.KEY, "manager@greenpark.example");
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
