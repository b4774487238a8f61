/*
 * Drives the delivery, pick-up and expense screens in Robolectric against TenantApi data, entering
 * from the new home's deliveries sheet, the account screen and the old main screen. Private
 * helpers carry the shared steps: fromSheet opens a card of the deliveries sheet, pick and choose
 * select rows in picker sheets and picker screens, unlock answers the passcode dialog, and tap,
 * tapRow and count act on the latest dialog or a list. tap and tapRow idle 200 ms after each tap
 * so posted work runs before the next step. The tests depend on the seeded data: four members, two
 * pending pick-ups, and staff and expense-type lists in a fixed order; 1234 is the accepted
 * passcode.
 */
package com.solvitec.visitormanagement.deliveries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;
import com.solvitec.visitormanagement.pickupfragment.PickUpActivity;
import com.solvitec.visitormanagement.session.TowerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tenantapi.TenantApi;

import java.time.Duration;

/** The front desk's back office: deliveries for members, their pick-ups, and expenses. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryAndExpenseTest {

    @Test
    public void deliveryForAMemberIsRecordedThenPickedUp() {
        Activity home = AppRun.home();
        // The evacuation_btn card of the deliveries sheet opens the member list used for a
        // delivery, and four members are served.
        Activity search = fromSheet(home, R.id.evacuation_btn);
        RecyclerView members = search.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> count(members) == 4);
        ((EditText) search.findViewById(R.id.met_search)).setText("Ana");
        // The test waits for the search to narrow the list to one member before tapping it.
        AppRun.waitFor(() -> count(members) == 1);
        tapRow(members, 0);

        Activity delivery = AppRun.start(shadowOf(search).getNextStartedActivity());
        assertEquals("Ananya Iyer", ((TextView) delivery.findViewById(R.id.tv_name)).getText().toString());
        // Tapping the parcel photo starts a camera request; the result is fed back by hand with an
        // 8x8 bitmap under the data extra, and the ImageView must show that very bitmap object.
        delivery.findViewById(R.id.iv_parcel_photo).performClick();
        Bitmap parcel = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(delivery).receiveResult(shadowOf(delivery).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", parcel));
        assertSame(parcel, ((BitmapDrawable) ((ImageView) delivery.findViewById(R.id.iv_parcel_photo)).getDrawable()).getBitmap());
        // Sending without a label picture must be refused with a toast.
        delivery.findViewById(R.id.btn).performClick();
        assertEquals("Please click a picture of the label.", ShadowToast.getTextOfLatestToast());
        // The idle lets the first toast's time pass, and ShadowToast.reset clears the record so
        // the next check sees only toasts from the taps that follow.
        AppRun.idle(Duration.ofMillis(1000));
        ShadowToast.reset();
        delivery.findViewById(R.id.btn_capture).performClick();
        // Sending straight after btn_capture, before any idle, is still refused because the label
        // photo is not saved yet.
        delivery.findViewById(R.id.btn).performClick();
        assertEquals("a photo still being saved is not sent", "Please click a picture of the label.",
                ShadowToast.getTextOfLatestToast());
        // After 1200 ms the capture is done and sending records the delivery.
        AppRun.idle(Duration.ofMillis(1200));
        delivery.findViewById(R.id.btn).performClick();
        AppRun.waitFor(() -> dialogText(R.id.tv_message).startsWith("Delivery recorded for Ananya Iyer."));
        tap(R.id.btn_okay);
        home = AppRun.follow(delivery);
        assertTrue(home instanceof NewHomeActivity);

        PickUpActivity pickUps = (PickUpActivity) fromSheet(home, R.id.already_btn);
        // The recorded delivery makes three pending pick-ups, where two are served at first.
        AppRun.waitFor(() -> pickUps.getPickupModelList().size() == 3);
        unlock(pickUps, "1234");
        RecyclerView list = pickUps.findViewById(R.id.rv_search);
        assertEquals(View.VISIBLE, list.getVisibility());
        ((EditText) pickUps.findViewById(R.id.met_search)).setText("Ana");
        // Searching Ana now matches two pick-ups.
        assertEquals(2, count(list));
        // Tapping the first match and confirming with btnUnlock marks it picked up; the list then
        // shrinks to two, leaving ids 802 and 801 in that order.
        tapRow(list, 0);
        tap(R.id.btnUnlock);
        AppRun.waitFor(() -> "Delivery marked as picked up.".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.waitFor(() -> pickUps.getPickupModelList().size() == 2);
        assertEquals(802, pickUps.getPickupModelList().get(0).getId());
        assertEquals(801, pickUps.getPickupModelList().get(1).getId());
    }

    @Test
    public void withTowersOnADeliveryGoesToTheChosenTowerAndOffice() {
        AppRun.home();
        // Tower management and the kiosk's tower are both set before launch() runs again, so the
        // relaunched app starts with them in place.
        TenantApi.put("features.tower_mgmt_enabled", "true");
        // A kiosk set up with towers has picked its own tower.
        new TowerSession(RuntimeEnvironment.getApplication()).createTowerSession("11", "tower-a", "Tower A", "", "true");
        Activity home = AppRun.launch();
        Activity search = fromSheet(home, R.id.evacuation_btn);
        RecyclerView members = search.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> count(members) == 4);
        ((EditText) search.findViewById(R.id.met_search)).setText("Far");
        tapRow(members, 0);
        Activity delivery = AppRun.start(shadowOf(search).getNextStartedActivity());

        // Picks row 1 in the tower picker and row 0 in the office picker; each choice must show in
        // its label.
        choose(delivery, R.id.tv_select_tower, 1);
        assertEquals("Tower B", ((TextView) delivery.findViewById(R.id.tv_selected_tower)).getText().toString());
        choose(delivery, R.id.tv_select_office, 0);
        assertEquals("B-310 Kite Studio", ((TextView) delivery.findViewById(R.id.tv_selected_office)).getText().toString());
        // Only the label capture is done here, with no parcel photo; after 1200 ms sending records
        // the delivery for Farhan Ali.
        delivery.findViewById(R.id.btn_capture).performClick();
        AppRun.idle(Duration.ofMillis(1200));
        delivery.findViewById(R.id.btn).performClick();
        AppRun.waitFor(() -> dialogText(R.id.tv_message).startsWith("Delivery recorded for Farhan Ali."));
    }

    @Test
    public void mainScreenOpensTheMemberListForADeliveryAndMarksAPickUpInItsTab() {
        AppRun.home();
        Activity main = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("SOURCE", "PASSCODE"));
        // On the old main screen the delivery card opens a member list whose filter applies at
        // once, so the count is checked right after typing, without waiting.
        main.findViewById(R.id.delivery_view).performClick();
        Activity memberList = AppRun.start(shadowOf(main).getNextStartedActivity());
        RecyclerView members = memberList.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> count(members) == 4);
        ((EditText) memberList.findViewById(R.id.met_search)).setText("Roh");
        assertEquals(1, count(members));
        tapRow(members, 0);
        Activity delivery = AppRun.start(shadowOf(memberList).getNextStartedActivity());
        assertEquals("Rohan Mehta", ((TextView) delivery.findViewById(R.id.tv_name)).getText().toString());

        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.pickups);
        AppRun.idle(Duration.ofMillis(500));
        RecyclerView rows = main.findViewById(R.id.recyclerView);
        AppRun.idle(Duration.ofMillis(1000));
        unlock(main, R.id.fab, "1234");
        AppRun.waitFor(() -> count(rows) == 2);
        tapRow(rows, 1);
        tap(R.id.btnUnlock);
        AppRun.waitFor(() -> "Delivery marked as picked up.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingTheMainScreenBeforeThePayTabHasLoaded() {
        AppRun.home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SOURCE", "PASSCODE");
        // The screen is built with a controller so it can be destroyed right after the pay tab is
        // selected; the one-second idle then runs any pending work for the destroyed screen, and
        // the test passes if nothing throws.
        var main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AppRun.idle(Duration.ofSeconds(2));
        ((BottomNavigationView) main.get().findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.pay);
        main.pause().stop().destroy();
        AppRun.idle(Duration.ofSeconds(1));
    }

    @Test
    public void wrongPasscodeKeepsThePickUpListLocked() {
        PickUpActivity pickUps = (PickUpActivity) fromSheet(AppRun.home(), R.id.already_btn);
        // A wrong passcode leaves the list locked and hidden and shows Invalid Passcode.
        AppRun.waitFor(() -> pickUps.getPickupModelList().size() == 2);
        unlock(pickUps, "9999");
        assertEquals("Invalid Passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(pickUps.isUnlocked());
        assertEquals(View.GONE, pickUps.findViewById(R.id.rv_search).getVisibility());
    }

    @Test
    public void expenseWithStaffCategoryAmountAndReceiptIsAdded() {
        Activity expense = openExpense();
        expense.findViewById(R.id.btn_capture).performClick();
        // The receipt capture gets 200 ms to finish before the pickers are used.
        AppRun.idle(Duration.ofMillis(200));
        pick(expense, R.id.staff_member_linear_layout, 1);
        assertEquals("Lakshmi Devi", ((TextView) expense.findViewById(R.id.tv_select_staff_member)).getText().toString());
        // Row 1 of the staff list is Lakshmi Devi and row 2 of the expense types is Pantry, as the
        // final toast shows.
        pick(expense, R.id.expense_type_linear_layout, 2);
        ((EditText) expense.findViewById(R.id.met_expense_amount)).setText("450");
        expense.findViewById(R.id.btn_add).performClick();
        // The screen finishes on success, so the test waits for that before reading the toast.
        AppRun.waitFor(expense::isFinishing);
        assertEquals("Expense of 450 for Pantry added.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expenseWithNoStaffMemberOrNoAmountIsNotSent() {
        Activity expense = openExpense();
        expense.findViewById(R.id.btn_capture).performClick();
        AppRun.idle(Duration.ofMillis(200));
        pick(expense, R.id.expense_type_linear_layout, 0);
        ((EditText) expense.findViewById(R.id.met_expense_amount)).setText("120");
        // Without a staff member the expense is refused and the screen stays open.
        expense.findViewById(R.id.btn_add).performClick();
        AppRun.idle(Duration.ofMillis(1000));
        assertEquals("Please select staff member", ShadowToast.getTextOfLatestToast());
        assertFalse(expense.isFinishing());

        // With staff chosen but the amount cleared, the amount check refuses it instead.
        pick(expense, R.id.staff_member_linear_layout, 1);
        ((EditText) expense.findViewById(R.id.met_expense_amount)).setText("");
        expense.findViewById(R.id.btn_add).performClick();
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast());
        assertFalse("no request is sent", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Path to the expense screen: the home's guest card opens the account screen, whose row 2
     * opens the expense screen; each screen is started from the previous one's next started
     * intent.
     */
    private static Activity openExpense() {
        Activity home = AppRun.home();
        home.findViewById(R.id.iv_guest_card).performClick();
        Activity account = AppRun.start(shadowOf(home).getNextStartedActivity());
        tapRow(account.findViewById(R.id.rv_accounts), 2);
        return AppRun.start(shadowOf(account).getNextStartedActivity());
    }

    /** Opens a picker sheet of the expense screen and taps a row once the list has come. */
    private static void pick(Activity expense, int field, int row) {
        expense.findViewById(field).performClick();
        AppRun.idle(Duration.ofMillis(200));
        Fragment sheet = ((FragmentActivity) expense).getSupportFragmentManager().findFragmentByTag("f");
        RecyclerView list = sheet.requireView().findViewById(R.id.recyclerView);
        // Waiting for more rows than the index keeps the index in range when the list arrives
        // late.
        AppRun.waitFor(() -> count(list) > row);
        tapRow(list, row);
    }

    /** Opens a picker screen for a result and gives back the row tapped there. */
    private static void choose(Activity screen, int field, int row) {
        screen.findViewById(field).performClick();
        // Takes the intent the screen started for a result, runs the picker from it, and after the
        // tap hands the picker's result code and intent back to the screen with the same request;
        // that is how the choice reaches the screen.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = AppRun.start(request);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> count(list) > row);
        tapRow(list, row);
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The home screen's deliveries card, then a card of the sheet it shows. */
    private static Activity fromSheet(Activity home, int card) {
        home.findViewById(R.id.deliveries_pickup_btn).performClick();
        AppRun.idle(Duration.ofMillis(200));
        // Looks up the sheet by the tag it is shown with, after a 200 ms idle lets the fragment
        // transaction run; requireView throws if the sheet has no view.
        Fragment sheet = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("");
        sheet.requireView().findViewById(card).performClick();
        // The tapped card starts an activity, which is run from the home screen's next started
        // intent.
        return AppRun.start(shadowOf(home).getNextStartedActivity());
    }

    private static void unlock(Activity screen, String passcode) {
        unlock(screen, R.id.tv_unlock_list, passcode);
    }

    /**
     * Opens the passcode dialog from the given lock view, types into its met_passcode field, and
     * confirms with btnUnlock.
     */
    private static void unlock(Activity screen, int lock, String passcode) {
        screen.findViewById(lock).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.met_passcode)).setText(passcode);
        tap(R.id.btnUnlock);
    }

    private static void tap(int id) {
        // Acts on the latest dialog shown, so a newer dialog hides an older one from this helper;
        // the 200 ms idle lets the tap's work run.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppRun.idle(Duration.ofMillis(200));
    }

    /**
     * Returns an empty string while there is no dialog or no such view, so the waitFor predicates
     * that call startsWith do not throw before the dialog appears.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    private static int count(RecyclerView list) {
        // Treats a list with no adapter yet as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static void tapRow(RecyclerView list, int position) {
        // AppRun.row gives the view at that position; the idle lets the click's work run.
        AppRun.row(list, position).performClick();
        AppRun.idle(Duration.ofMillis(200));
    }
}
