/*
 * Covers the guest feedback screen reached from the home card, the feedback tab of the older
 * MainActivity, and printer discovery from settings. Feedback tests fill the form and press send.
 * They then wait for a new thank-you AlertDialog and check the last record TenantApi stored under
 * "feedback", flattened by form(). Picking a member goes through a search dialog guarded by a
 * passcode prompt. Discovered printers come from the "epos2.printers" system property, which
 * tearDown clears so that later tests see none.
 */
package com.solvitec.visitormanagement.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.printer.DiscoveryActivity;
import com.solvitec.visitormanagement.session.PrinterTCPSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import tenantapi.TenantApi;

@RunWith(RobolectricTestRunner.class)
public class ShareFeedbackAndPrinterTest {

    @After
    public void tearDown() {
        System.clearProperty("epos2.printers");
    }

    @Test
    public void guestSharesFeedbackFromTheHomeCard() {
        ShareFeedBackActivity screen = openFeedback();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // OkHttp's logger output is captured into a byte stream, so the test can later check that
        // the guest's details never appear in it.
        StreamHandler okHttpLog = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(okHttpLog);
        ((TextView) screen.findViewById(R.id.met_name)).setText("Kavya Rao");
        ((TextView) screen.findViewById(R.id.met_email_add)).setText("kavya");
        tapRow(screen.findViewById(R.id.rv_suggestion), 3);
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) screen.findViewById(R.id.met_description)).setText("Quiet floor, good coffee.");
        screen.findViewById(R.id.btn).performClick();

        AlertDialog thanks = thankYou();
        assertEquals("Thank you for your feedback!", ((TextView) thanks.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.success_View).getVisibility());
        // The whole form string is passed as the failure message, so a mismatch shows what was
        // actually sent.
        assertTrue(form(), form().contains("email=kavya@gmail.com") && form().contains("rating=4")
                && form().contains("name=Kavya Rao") && form().contains("review=Quiet floor, good coffee."));
        // Okay on the thank-you dialog finishes the feedback screen.
        thanks.findViewById(R.id.btn_okay).performClick();
        assertTrue(screen.isFinishing());
        // Flushing before the handler is removed pushes buffered records into the byte stream
        // before the check runs.
        okHttpLog.flush();
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(okHttpLog);
        assertFalse("the guest's details are not logged", log.toString().contains("kavya"));
    }

    @Test
    public void memberListIsBehindThePasscodeAndThePickedMemberIsWhoIsSent() {
        ShareFeedBackActivity screen = openFeedback();
        screen.findViewById(R.id.tv_select_member).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        TextView lock = search.findViewById(R.id.view_deliveries);

        // The lock opens a passcode prompt; a wrong code raises a toast and leaves the prompt open
        // until Cancel.
        lock.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) prompt.findViewById(R.id.met_passcode)).setText("9999");
        prompt.findViewById(R.id.btnUnlock).performClick();
        assertEquals("Invalid Passcode", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btnCancel).performClick();
        assertFalse(prompt.isShowing());

        lock.performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) prompt.findViewById(R.id.met_passcode)).setText("1234");
        prompt.findViewById(R.id.btnUnlock).performClick();
        // The right code closes the prompt and loads the members; four are expected.
        assertFalse(prompt.isShowing());
        RecyclerView members = search.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> members.getAdapter() != null);
        assertEquals(4, members.getAdapter().getItemCount());
        tapRow(members, 2);

        assertFalse(search.isShowing());
        // Picking row 2 closes the search, shows the member as the sender and hides the free-text
        // name field.
        assertEquals("Farhan Ali", ((TextView) screen.findViewById(R.id.tv_invited_by_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.user_name_field).getVisibility());
        screen.findViewById(R.id.btn).performClick();
        thankYou();
        // The rating was never touched, so 5 is sent along with the picked member's name and
        // email.
        assertTrue(form(), form().contains("name=Farhan Ali") && form().contains("email=farhan@kitestudio.example")
                && form().contains("rating=5"));
    }

    @Test
    public void noStarsIsRefusedAndTheFormStays() {
        ShareFeedBackActivity screen = openFeedback();
        ((TextView) screen.findViewById(R.id.met_name)).setText("Kavya Rao");
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(0);
        screen.findViewById(R.id.btn).performClick();
        // The rejected send ends with the progress bar hidden; the button label is back, the
        // success view is hidden and the screen stays open.
        AppRun.waitFor(() -> screen.findViewById(R.id.progressbar).getVisibility() == View.GONE);

        assertEquals("The rating must be from 1 to 5.", ShadowToast.getTextOfLatestToast());
        assertEquals("Share Feedback", ((TextView) screen.findViewById(R.id.btn)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.success_View).getVisibility());
        assertFalse(screen.isFinishing());

        // The same on the feedback tab of the old tabbed main screen.
        FragmentActivity main = (FragmentActivity) AppRun.start(new Intent(screen, MainActivity.class).putExtra("SOURCE", "PASSCODE"));
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.feedback);
        AppRun.idle(Duration.ofMillis(300));
        View tab = main.getSupportFragmentManager().getPrimaryNavigationFragment().requireView();
        ((RatingBar) tab.findViewById(R.id.ratingBar)).setRating(0);
        // The toast is reset so the next check sees the tab's own toast, not the one from the
        // earlier screen.
        ShadowToast.reset();
        tab.findViewById(R.id.btn).performClick();
        AppRun.waitFor(() -> tab.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertEquals("The rating must be from 1 to 5.", ShadowToast.getTextOfLatestToast());
        assertEquals("Send Feedback", ((TextView) tab.findViewById(R.id.btn)).getText().toString());
        // An empty array shows that neither refused attempt stored any feedback.
        assertEquals("[]", TenantApi.get("feedback"));
    }

    @Test
    public void aMemberWithNeitherNameNorPhotoCanBePicked() {
        ShareFeedBackActivity screen = openFeedback();
        // The member's name is set to a JSON empty string before the search loads.
        TenantApi.put("members.2.name", "\"\"");
        screen.findViewById(R.id.tv_select_member).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.view_deliveries).performClick();
        AppRun.unlock("1234");
        RecyclerView members = search.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> members.getAdapter() != null);
        tapRow(members, 2);

        assertEquals("farhan@kitestudio.example", ((TextView) screen.findViewById(R.id.tv_invited_by_email)).getText().toString());
        // With no name and no photo, the picked member is shown by email, with a generated
        // TextDrawable in place of a photo.
        assertTrue(((ImageView) screen.findViewById(R.id.iv_invited_by_guest_photo)).getDrawable() instanceof TextDrawable);
    }

    @Test
    public void discoveredPrinterIsKeptWhenPicked() {
        // Each entry of the property is a name=target pair; discovery lists them in order.
        System.setProperty("epos2.printers", "TM-T82=TCP:192.168.1.50,TM-m30=BT:00:01:90:AA:BB:CC");
        Activity home = AppRun.home();
        home.findViewById(R.id.iv_guest_card).performClick();
        Activity settings = AppRun.follow(home);
        // Row 5 of the settings list opens printer discovery.
        AppRun.row(settings.findViewById(R.id.rv_accounts), 5).performClick();
        Activity screen = AppRun.follow(settings);
        assertEquals(DiscoveryActivity.class, screen.getClass());
        ListView list = screen.findViewById(R.id.lstReceiveData);
        // Idling 200 ms lets discovery finish; both printers are listed and the progress indicator
        // is hidden.
        AppRun.idle(Duration.ofMillis(200));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

        screen.findViewById(R.id.btnRefresh).performClick();
        // Refresh empties the list at once and refills it after another idle.
        assertEquals(0, list.getAdapter().getCount());
        AppRun.idle(Duration.ofMillis(200));
        assertEquals(2, list.getAdapter().getCount());

        // Picking entry 1 stores its target under the PrinterTCPSession.TCP key, even for a BT
        // target, and closes the screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("BT:00:01:90:AA:BB:CC", new PrinterTCPSession(screen).getPrinterDetails().get(PrinterTCPSession.TCP));
        assertTrue(screen.isFinishing());
    }

    private ShareFeedBackActivity openFeedback() {
        Activity home = AppRun.home();
        home.findViewById(R.id.share_feedback_btn).performClick();
        Activity screen = AppRun.follow(home);
        assertEquals(ShareFeedBackActivity.class, screen.getClass());
        return (ShareFeedBackActivity) screen;
    }

    /** Waits for the thank-you dialog that follows a feedback the server took. */
    private static AlertDialog thankYou() {
        // Remembers the dialog that is latest when called, then waits for a different one that is
        // showing. It only succeeds if the thank-you appears after this call starts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, thanks);
        return thanks;
    }

    /** The feedback the server took last, as the form fields it came in. */
    private static String form() {
        JsonArray all = JsonParser.parseString(TenantApi.get("feedback")).getAsJsonArray();
        // The last element is the most recent feedback; on an empty array, get(-1) throws, so this
        // is only called after a successful send.
        JsonObject f = all.get(all.size() - 1).getAsJsonObject();
        // Rebuilt as name=…&email=…&rating=…&review=… so that the tests can use substring checks.
        return "name=" + f.get("name").getAsString() + "&email=" + f.get("email").getAsString()
                + "&rating=" + f.get("rating").getAsInt() + "&review=" + f.get("review").getAsString();
    }

    private static void tapRow(View view, int position) {
        RecyclerView list = (RecyclerView) view;
        list.scrollToPosition(position);
        // Idling after the scroll gives the target row a view holder; without one, the click below
        // would throw a NullPointerException.
        AppRun.idle(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
