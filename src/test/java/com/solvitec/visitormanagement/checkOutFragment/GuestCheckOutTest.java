/*
 * Exercises guest check-out in Robolectric with visits and guests served by TenantApi: the new
 * home's guest check-out list and detail screen, and the old home's check-out screen with and
 * without evacuation. Tests change the served data with TenantApi.put before opening a screen,
 * then follow each tap with AppRun helpers and read the shown text and list counts.
 * Passcode-locked lists are opened with 1234. The time-zone test changes the JVM default zone and
 * restores it in a finally block, so later tests keep their own zone.
 */
package com.solvitec.visitormanagement.checkOutFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.memberSearch.MemberSearchDialogActivity;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import tenantapi.TenantApi;

@RunWith(RobolectricTestRunner.class)
public class GuestCheckOutTest {

    @Test
    public void guestChecksOutWithFeedbackAndLeavesTheCheckedInList() {
        Activity home = AppRun.home();
        MemberSearchDialogActivity search = openGuestCheckOut(home);
        // The checked-in list stays locked until the passcode is accepted; once unlocked it holds
        // exactly one guest.
        search.findViewById(R.id.tv_unlock_list).performClick();
        AppRun.unlock("1234");
        RecyclerView list = search.findViewById(R.id.rv_search);
        assertEquals(1, list.getAdapter().getItemCount());
        AppRun.row(list, 0).performClick();

        Activity checkOut = AppRun.follow(search);
        assertEquals(GuestCheckOutActivity.class, checkOut.getClass());
        assertEquals("Karan Shah", text(checkOut, R.id.tv_name));
        assertEquals("Shah Logistics", text(checkOut, R.id.tv_company_name));
        // Checking out first shows a feedback dialog; its btnUnlock sends the feedback along with
        // the check-out.
        checkOut.findViewById(R.id.btn).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.met_feedback)).setText("Quick and friendly");
        feedback.findViewById(R.id.btnUnlock).performClick();
        // Waits until the latest dialog is the goodbye dialog, recognised by its tv_dialog_message
        // view, since the feedback dialog stays the latest one until the reply comes.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(text(done.findViewById(R.id.tv_dialog_message)).startsWith("Goodbye, Karan Shah!"));
        done.findViewById(R.id.btn_okay).performClick();
        Activity back = AppRun.follow(checkOut);
        assertEquals(NewHomeActivity.class, back.getClass());

        // Reopening the guest check-out list proves the guest no longer counts as checked in.
        assertTrue(openGuestCheckOut(back).getCheckOutModelList().isEmpty());
    }

    @Test
    public void oldHomeWithoutEvacuationOpensTheCheckOutListAloneAndSaysWhenItIsEmpty() {
        AppRun.home();
        // Passcode and evacuation are off and no visits are served, so the old home opens the
        // plain CheckOutActivity with a single page and nothing to list.
        TenantApi.put("features.passcode_enabled", "false");
        TenantApi.put("features.evacuation_mgmt_enabled", "false");
        TenantApi.put("visits", "[]");
        AppRun.launch();
        // MainActivity is started without the SOURCE extra the other tests pass.
        Activity main = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.check_out_view).performClick();
        Activity checkOut = AppRun.follow(main);

        assertEquals(CheckOutActivity.class, checkOut.getClass());
        assertEquals(1, ((ViewPager) checkOut.findViewById(R.id.view_pager_client)).getAdapter().getCount());
        // The empty message appears only after the reply, so the test waits for it and then checks
        // that the progress bar was hidden.
        AppRun.waitFor(() -> checkOut.findViewById(R.id.txtNoInfo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, checkOut.findViewById(R.id.progressBar).getVisibility());

        // Leaving before the list arrives: the reply finds the screen gone and is dropped.
        Robolectric.buildActivity(CheckOutActivity.class).setup().pause().stop().destroy();
        AppRun.follow(checkOut);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void theCheckedInListShowsTheLocalDayOfAUtcCheckInAndTheBadgeOnAReusedRow() {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, so a check-in at 20:30 UTC on 16 Dec 2026 must show as 02:00 AM on
        // Thursday, 17 Dec 2026, the next local day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            AppRun.home();
            TenantApi.put("visits.0.start", "\"2026-12-16T20:30:00Z\"");
            TenantApi.put("visits.1", SUNIL_INSIDE);
            RecyclerView list = unlockedCheckedInTab().findViewById(R.id.recyclerView);
            assertEquals("Checked in on Thursday, 17 Dec 2026 at 02:00 AM", text(AppRun.row(list, 0).findViewById(R.id.tv_email)));

            // Binds one view holder to row 0 and then to row 1, checking that view0 is visible
            // after the holder is rebound to the second visit, Sunil's.
            RecyclerView.Adapter adapter = list.getAdapter();
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, 0);
            adapter.bindViewHolder(row, 1);
            assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.view0).getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void clearingASearchKeepsTheUnlockedListAndAGuestWithoutEmailIsSearchedByName() {
        AppRun.home();
        TenantApi.put("visits.1", SUNIL_INSIDE);
        // One guest's email is set to JSON null, so the name search below has to cope with a guest
        // that has no email.
        TenantApi.put("guests.2.email", "null");
        View tab = unlockedCheckedInTab();
        EditText search = tab.findViewById(R.id.met_search);
        // Typing and then clearing a search must leave the unlocked list visible.
        search.setText("su");
        search.setText("");
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());

        search.setText("ka");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Sunil Das, authorised personnel, inside since this morning (in place of an ended visit). */
    private static final String SUNIL_INSIDE = "{\"id\":503,\"guest\":203,\"location\":\"koramangala\","
            + "\"start\":\"2026-12-17T09:00:00\",\"end\":null,\"event\":null,\"plan\":null}";

    /** The checked-in tab of the old home's check-out screen, its list arrived and unlocked. */
    private static View unlockedCheckedInTab() {
        // Starts the evacuation-enabled check-out screen and casts the screen returned by follow
        // to AppCompatActivity to reach its fragments; requireView throws if the checked-in
        // fragment has no view yet.
        AppCompatActivity checkOut = (AppCompatActivity) AppRun.follow(
                AppRun.start(new Intent(RuntimeEnvironment.getApplication(), CheckOutActivityWithEvac.class)));
        View tab = checkOut.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CheckedInMembersFragment).findFirst().get().requireView();
        // The fab opens the passcode prompt that unlocks the checked-in list.
        tab.findViewById(R.id.fab).performClick();
        AppRun.unlock("1234");
        return tab;
    }

    /** Guest mode on the new home, then its check-out card; follow() idles while the list arrives. */
    private static MemberSearchDialogActivity openGuestCheckOut(Activity home) {
        // guest_btn switches the new home to guest mode before its check-out card is tapped.
        home.findViewById(R.id.guest_btn).performClick();
        home.findViewById(R.id.chk_out_btn_guest).performClick();
        return (MemberSearchDialogActivity) AppRun.follow(home);
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
