/*
 * Drives the evacuation screens under Robolectric. Each test opens a screen either from the home
 * card or from the older check-out activity, unlocks it through the passcode dialog, taps the safe
 * and unsafe buttons on list rows, and reads back the CSV handed to the share sheet. The helpers
 * follow one path: openEvacuation clicks the home card and waits for the adapter, unlock presses
 * the lock button and fills whichever dialog was shown last, and export presses Export and reads
 * the chooser's stream through the content resolver. People come from TenantApi data, so any put
 * must come before the screen loads.
 */
package com.solvitec.visitormanagement.evacManagement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.checkOutFragment.CheckOutActivityWithEvac;
import com.solvitec.visitormanagement.checkOutFragment.CheckedInMembersFragment;
import com.solvitec.visitormanagement.checkOutFragment.EvacMangementFragment;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.session.LocationSessions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import tenantapi.TenantApi;

@RunWith(RobolectricTestRunner.class)
public class EvacuationTest {

    @Test
    public void marksTwoPeopleSafeAndNotSafeAndSharesThemAsCsv() throws IOException {
        Activity evacuation = openEvacuation();
        unlock(evacuation, "1234");
        RecyclerView list = evacuation.findViewById(R.id.rv_evac);
        // The list is only shown once the right passcode has been entered, so a visible list
        // proves the unlock worked.
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 0 is pressed safe and row 1 unsafe; the CSV below lists people in the same order as
        // the rows, so each status lands on the person pressed.
        AppRun.row(list, 0).findViewById(R.id.btn_safe).performClick();
        AppRun.row(list, 1).findViewById(R.id.btn_unsafe).performClick();

        // A header line comes first, then one line per person; the Status column reads Safe,
        // UnSafe, or UnKnown for nobody pressed.
        assertEquals(Arrays.asList("Name,Email,Mobile,Status",
                "Karan Shah,karan.shah@mail.example,9845000002,Safe",
                "Farhan Ali,farhan@kitestudio.example,9876500003,UnSafe"), export(evacuation));
    }

    @Test
    public void exportBeforeAnyPressAndAPressWhileSearchingGoToTheRightPeople() throws IOException {
        Activity evacuation = openEvacuation();
        unlock(evacuation, "1234");
        // Before any press, every person's status is UnKnown.
        assertEquals(Arrays.asList("Name,Email,Mobile,Status",
                "Karan Shah,karan.shah@mail.example,9845000002,UnKnown",
                "Farhan Ali,farhan@kitestudio.example,9876500003,UnKnown"), export(evacuation));

        ((EditText) evacuation.findViewById(R.id.met_search)).setText("farhan");
        RecyclerView list = evacuation.findViewById(R.id.rv_evac);
        // Searching narrows the list to one row, so position 0 here is the second person of the
        // full list.
        assertEquals(1, list.getAdapter().getItemCount());
        AppRun.row(list, 0).findViewById(R.id.btn_safe).performClick();
        ((EditText) evacuation.findViewById(R.id.met_search)).setText("");

        // After the search is cleared, only the searched person is Safe and the first person is
        // still UnKnown. This shows that a press goes to the filtered item and not to whatever
        // sits at the same index in the full list.
        assertEquals(Arrays.asList("Name,Email,Mobile,Status",
                "Karan Shah,karan.shah@mail.example,9845000002,UnKnown",
                "Farhan Ali,farhan@kitestudio.example,9876500003,Safe"), export(evacuation));
    }

    @Test
    public void aWrongPasscodeKeepsTheListLockedAndAnEmptyListShowsNoRows() {
        Activity home = AppRun.home();
        // Empty visits and member check-ins are stored before the screen opens, so it loads no
        // people.
        TenantApi.put("visits", "[]");
        TenantApi.put("member_checkins", "[]");
        Activity evacuation = openEvacuation(home);

        unlock(evacuation, "9999");
        assertEquals("Invalid Passcode", ShadowToast.getTextOfLatestToast());
        // A wrong code hides both the list and the Export button.
        assertEquals(View.GONE, evacuation.findViewById(R.id.rv_evac).getVisibility());
        assertEquals(View.GONE, evacuation.findViewById(R.id.btn).getVisibility());

        // The dialog from the failed attempt is still the latest one, so the right code is typed
        // into it without pressing the lock again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.met_passcode)).setText("1234");
        dialog.findViewById(R.id.btnUnlock).performClick();
        // With no people, unlocking must still stop the progress bar, show the no-info text and
        // offer Export.
        assertEquals(View.GONE, evacuation.findViewById(R.id.pb_evacuation).getVisibility());
        assertEquals(View.VISIBLE, evacuation.findViewById(R.id.txtNoInfo).getVisibility());
        assertEquals(View.VISIBLE, evacuation.findViewById(R.id.btn).getVisibility());
    }

    @Test
    public void theOldHomeCheckOutHasAnEvacuationTabThatMarksAndExports() throws IOException {
        AppRun.home();
        Activity main = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.check_out_view).performClick();
        AppCompatActivity checkOut = (AppCompatActivity) AppRun.follow(main);
        assertEquals(CheckOutActivityWithEvac.class, checkOut.getClass());
        // The evacuation tab is picked by fragment type, since the activity also holds other tabs.
        View tab = checkOut.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EvacMangementFragment).findFirst().get().requireView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, list.getVisibility());

        // The View overload of unlock is used because the tab lives inside a fragment view, not
        // its own window.
        unlock(tab, "1234");
        assertEquals(2, list.getAdapter().getItemCount());
        AppRun.row(list, 1).findViewById(R.id.btn_unsafe).performClick();
        tab.findViewById(R.id.btnSendEmail).performClick();

        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(checkOut).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> csv = lines(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // This screen's CSV has its own format; only lines carrying "status:" are compared, each
        // as name followed by status.
        assertEquals(Arrays.asList("Karan Shah,status: UnKnown", "Farhan Ali,status: UnSafe"),
                csv.stream().filter(l -> l.contains("status:")).collect(Collectors.toList()));
    }

    @Test
    public void aPasscodeEnteredBeforeTheListArrivesShowsTheListWhenItArrives() {
        AppRun.home();
        Activity evacuation = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), EvacuationActivity.class));
        unlock(evacuation, "1234");
        RecyclerView list = evacuation.findViewById(R.id.rv_evac);
        // The passcode was entered before the list arrived, so the list must turn visible once the
        // adapter is set.
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, evacuation.findViewById(R.id.txtNoInfo).getVisibility());

        // The checked-in tab asks again on resume: empty when unlocked, then Karan Shah is back.
        String visits = TenantApi.get("visits");
        // The saved visits are emptied while both tabs unlock, so their first load is empty. They
        // are restored before pause and resume, so the reload on resume brings one person back.
        TenantApi.put("visits", "[]");
        ActivityController<CheckOutActivityWithEvac> checkOut = Robolectric.buildActivity(CheckOutActivityWithEvac.class).setup();
        List<Fragment> tabs = checkOut.get().getSupportFragmentManager().getFragments();
        tabs.forEach(tab -> unlock(tab.requireView(), "1234"));
        TenantApi.put("visits", visits);
        checkOut.pause().resume();
        // The test waits until the checked-in adapter and the evacuation model each hold exactly
        // one entry.
        AppRun.waitFor(() -> ((CheckedInMembersFragment) tabs.get(0)).getCheckOutAdapter() != null
                && ((CheckedInMembersFragment) tabs.get(0)).getCheckOutAdapter().getItemCount() == 1
                && ((EvacMangementFragment) tabs.get(1)).getEvacModelList().size() == 1);
        // Counts rows per tab, treating a hidden list or a missing adapter as 0; both tabs must
        // show 1.
        assertEquals("rows shown on each tab", Arrays.asList(1, 1), tabs.stream()
                .map(tab -> (RecyclerView) tab.requireView().findViewById(R.id.recyclerView))
                .map(l -> l.getVisibility() == View.VISIBLE && l.getAdapter() != null ? l.getAdapter().getItemCount() : 0)
                .collect(Collectors.toList()));
    }

    @Test
    public void withoutAPasscodeExportShowsAndAnEmptyOrFailedListStopsTheProgressBar() {
        AppRun.home();
        // With the passcode feature off, Export is visible without any unlock.
        TenantApi.put("features.passcode_enabled", "false");
        TenantApi.put("visits", "[]");
        TenantApi.put("member_checkins", "[]");
        AppRun.launch();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EvacuationActivity.class);
        Activity empty = AppRun.start(open);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.btn).getVisibility());
        // An empty list must still end with the progress bar gone.
        AppRun.waitFor(() -> empty.findViewById(R.id.pb_evacuation).getVisibility() == View.GONE);

        // The session is switched to another location whose list load is expected to fail; the
        // progress bar must still stop.
        new LocationSessions(RuntimeEnvironment.getApplication()).createLocationSession("9", "closed-site", "Closed site", "true");
        Activity failed = AppRun.start(open);
        AppRun.waitFor(() -> failed.findViewById(R.id.pb_evacuation).getVisibility() == View.GONE);
    }

    /** The evacuation card of the new home, once the people inside have arrived. */
    private static Activity openEvacuation() {
        Activity evacuation = openEvacuation(AppRun.home());
        RecyclerView list = evacuation.findViewById(R.id.rv_evac);
        // The adapter is set only after the people arrive, so callers can read rows right away.
        // The overload below skips this wait for tests that change data or expect no rows.
        AppRun.waitFor(() -> list.getAdapter() != null);
        return evacuation;
    }

    private static Activity openEvacuation(Activity home) {
        home.findViewById(R.id.evacuation_btn).performClick();
        Activity evacuation = AppRun.follow(home);
        // Confirms the home card opened the evacuation activity and not another screen.
        assertEquals(EvacuationActivity.class, evacuation.getClass());
        return evacuation;
    }

    private static void unlock(Activity evacuation, String code) {
        // The decor view lets the View-based helper search the whole window.
        unlock(evacuation.getWindow().getDecorView(), code);
    }

    /** The lock button, then the passcode in the dialog it opens. */
    private static void unlock(View screen, String code) {
        screen.findViewById(R.id.fab).performClick();
        // Takes whichever dialog was shown last, so no other dialog may open between the lock
        // press and this line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.met_passcode)).setText(code);
        dialog.findViewById(R.id.btnUnlock).performClick();
    }

    /** Presses Export and reads the lines of the CSV that the share sheet offers. */
    private static List<String> export(Activity evacuation) throws IOException {
        evacuation.findViewById(R.id.btn).performClick();
        // getNextStartedActivity consumes the intent, so each export reads the newest share.
        Intent chooser = shadowOf(evacuation).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return lines(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Reads a shared file as the receiving app would: through a content URI. */
    private static List<String> lines(Uri csv) throws IOException {
        // The file must be offered as a content URI; it is then read through the content resolver,
        // as a receiving app would read it.
        assertEquals("content", csv.getScheme());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(csv)))) {
            return reader.lines().collect(Collectors.toList());
        }
    }
}
