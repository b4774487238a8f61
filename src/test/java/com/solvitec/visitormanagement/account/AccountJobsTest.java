/*
 * Drives the kiosk's account screen and the older tabbed main screen in Robolectric against
 * TenantApi data, checking what each tap leads to. Each test starts from AppRun.home(), after
 * freshProcess has cleared the database singleton, and reaches the account screen through the home
 * screen's guest card. Account rows are addressed by position, so the tests depend on the list
 * order: 1 upcoming check-ins, 3 location, 6 a switch, 8 and 9 password and passcode changes, 10
 * sign-out, 11 kiosk exit. Passcode prompts are answered through AppRun.unlock, and 1234 is the
 * code accepted each time.
 */
package com.solvitec.visitormanagement.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.MyAdminReceiver;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.bottomFragments.AccountFragment;
import com.solvitec.visitormanagement.bottomFragments.FeedBacksFragment;
import com.solvitec.visitormanagement.bottomFragments.HomeFragment;
import com.solvitec.visitormanagement.bottomFragments.NewHomeFragment;
import com.solvitec.visitormanagement.bottomFragments.PayFragment;
import com.solvitec.visitormanagement.bottomFragments.PickupFragment;
import com.solvitec.visitormanagement.database.AppDatabase;
import com.solvitec.visitormanagement.login.ChangePasswordActivity;
import com.solvitec.visitormanagement.login.LoginScreen;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;
import com.solvitec.visitormanagement.passcode.ChangePassCodeActivity;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.solvitec.visitormanagement.upcomingcheckin.UpcomingCheckInsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import tenantapi.TenantApi;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Clears AppDatabase's static instance field by reflection before each test, so a database
     * object left by an earlier test in the same JVM is not handed out again. Passing null as the
     * target works only because the field is static; if the field is renamed, getDeclaredField
     * throws and every test here fails in setup.
     */
    @Before
    public void freshProcess() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Shared way into the account screen: taps the home screen's guest card and asserts the screen
     * reached is exactly AccountActivity, so a wrong destination fails here rather than later.
     */
    private static Activity account() {
        Activity home = AppRun.home();
        home.findViewById(R.id.iv_guest_card).performClick();
        Activity account = AppRun.follow(home);
        assertEquals(AccountActivity.class, account.getClass());
        return account;
    }

    @Test
    public void accountChangesLocationSlideshowAndShowsUpcomingCheckIns() {
        Activity account = account();
        RecyclerView rows = account.findViewById(R.id.rv_accounts);
        TextView location = account.findViewById(R.id.tv_user_location);
        // The label starts on Koramangala, which the loop below relies on to find a different
        // place.
        assertTrue(location.getText().toString().contains("Koramangala"));

        // Row 3 shows the location picker as a fragment tagged f; the 300 ms idle lets the
        // fragment transaction run before the lookup.
        AppRun.row(rows, 3).performClick();
        AppRun.idle(Duration.ofMillis(300));
        Fragment sheet = ((FragmentActivity) account).getSupportFragmentManager().findFragmentByTag("f");
        RecyclerView places = sheet.getView().findViewById(R.id.recyclerView);
        // More than one place is needed so that at least one row can differ from the current
        // location.
        AppRun.waitFor(() -> places.getAdapter() != null && places.getAdapter().getItemCount() > 1);
        View other = null;
        // Keeps the last row whose name is not Koramangala; if every row were Koramangala, other
        // would stay null and the getText call below would throw a NullPointerException.
        for (int i = 0; i < places.getAdapter().getItemCount(); i++) {
            View v = AppRun.row(places, i);
            if (!((TextView) v.findViewById(R.id.tvLocationName)).getText().toString().equals("Koramangala")) other = v;
        }
        String name = ((TextView) other.findViewById(R.id.tvLocationName)).getText().toString();
        other.performClick();
        AppRun.idle(Duration.ofMillis(500));
        // The choice must reach both the stored location session and the on-screen label.
        assertEquals(name, new LocationSessions(account).getLocationDetails().get("name"));
        assertTrue(location.getText().toString().contains(name));

        ((android.widget.CompoundButton) AppRun.row(rows, 6).findViewById(R.id.iv_switch)).setChecked(false);
        // getBoolean defaults to true here, so this passes only if unchecking row 6's switch
        // actually wrote false under SWITCH_STATE/switch.
        assertFalse(account.getSharedPreferences("SWITCH_STATE", Context.MODE_PRIVATE).getBoolean("switch", true));

        AppRun.row(rows, 8).performClick();
        // getNextStartedActivity removes the intent it returns, so the checks for rows 8 and 9
        // each see only the screen their own tap started.
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        AppRun.row(rows, 9).performClick();
        assertEquals(ChangePassCodeActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        // Puts the session back on the koramangala location before the upcoming check-ins are
        // fetched, so the expected count of two is measured against that location rather than the
        // one chosen above.
        new LocationSessions(account).createLocationSession("1", "koramangala", "Koramangala", "true");
        AppRun.row(rows, 1).performClick();
        // A wrong passcode must start nothing; row 1 opens UpcomingCheckInsActivity only after
        // 1234.
        AppRun.unlock("9999");
        assertNull(shadowOf(account).getNextStartedActivity());
        AppRun.unlock("1234");
        Activity upcoming = AppRun.follow(account);
        assertEquals(UpcomingCheckInsActivity.class, upcoming.getClass());
        RecyclerView list = upcoming.findViewById(R.id.recyclerView);
        // The list fills asynchronously, so the test waits for a non-empty adapter before checking
        // the exact count.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void kioskLocksAsDeviceOwnerExitsWithPassCodeAndSignsOut() {
        // MyAdminReceiver is made device owner in the shadow DevicePolicyManager before the
        // account screen opens; with that in place, opening the screen must put the task in
        // LOCK_TASK_MODE_LOCKED.
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, MyAdminReceiver.class));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Activity account = account();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());

        RecyclerView rows = account.findViewById(R.id.rv_accounts);
        // Row 11 leaves kiosk mode: the wrong code 1604 keeps the task locked, and only 1234
        // brings the lock-task state to NONE.
        AppRun.row(rows, 11).performClick();
        AppRun.unlock("1604");
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        AppRun.unlock("1234");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());

        // Row 10 signs out after 1234: it must start LoginScreen and finish the account screen.
        AppRun.row(rows, 10).performClick();
        AppRun.unlock("1234");
        Intent login = shadowOf(account).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        assertTrue(account.isFinishing());
    }

    /**
     * Selects a bottom-navigation item, idles 300 ms for the fragment transaction, and returns the
     * class of the primary navigation fragment; this relies on the main screen marking the shown
     * tab as primary, and throws a NullPointerException if none is set.
     */
    private static Class<?> tab(FragmentActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(item);
        AppRun.idle(Duration.ofMillis(300));
        return main.getSupportFragmentManager().getPrimaryNavigationFragment().getClass();
    }

    @Test
    public void oldTabbedHomeSwitchesTabsAndEndsTheUpdateCheckWithoutAnUpdate() {
        Activity home = AppRun.home();
        // The screen is built through a controller so it can be paused and resumed later; the 2 s
        // idle lets its startup work finish before the first assertions.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(home, MainActivity.class).putExtra("SOURCE", "PASSCODE")).setup();
        FragmentActivity main = screen.get();
        AppRun.idle(Duration.ofSeconds(2));
        // The container first holds HomeFragment, while selecting the home tab later yields
        // NewHomeFragment, so the two are checked separately.
        assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals(PayFragment.class, tab(main, R.id.pay));
        assertEquals(PickupFragment.class, tab(main, R.id.pickups));
        assertEquals(FeedBacksFragment.class, tab(main, R.id.feedback));
        assertEquals(AccountFragment.class, tab(main, R.id.settings));
        assertEquals(NewHomeFragment.class, tab(main, R.id.home));
        // Counting fragments before and after pay is selected a second time shows that a visited
        // tab's fragment is reused, not added again.
        int fragments = main.getSupportFragmentManager().getFragments().size();
        assertEquals(PayFragment.class, tab(main, R.id.pay));
        assertEquals("a tab shown again is not added again", fragments, main.getSupportFragmentManager().getFragments().size());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull("no forced update at the current version", ShadowDialog.getLatestDialog());

        // After a pause the screen still hears the logout that a refused device sends: an hour on,
        // the kiosk is signed out.
        screen.pause().resume();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("LOGOUT_EVENT"));
        // Idling one hour plus one second moves the looper clock just past the hour, so the
        // delayed sign-out has run when checkLogin is read.
        AppRun.idle(Duration.ofHours(1).plusSeconds(1));
        assertFalse(new UserSessions(main).checkLogin());
    }

    @Test
    public void forcedVersionDialogWhenTheServerAsksForANewerApp() {
        // home() runs first with the default server data; the required version 3030 is then set
        // and the app launched again, this time straight to NewHomeActivity, so the main screen
        // started from it reads the changed feature.
        AppRun.home();
        TenantApi.put("features.version_guest_android", "\"3030\"");
        Activity home = AppRun.launch();
        assertEquals(NewHomeActivity.class, home.getClass());
        Activity main = AppRun.start(new Intent(home, MainActivity.class).putExtra("SOURCE", "PASSCODE"));
        AppRun.idle(Duration.ofSeconds(1));
        // The latest dialog is cast to the AppCompat AlertDialog; its negative button must close
        // the main screen.
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle(Duration.ofMillis(100));
        assertTrue(main.isFinishing());
    }
}
