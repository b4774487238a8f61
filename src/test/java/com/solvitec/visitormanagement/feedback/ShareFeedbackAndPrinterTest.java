package com.solvitec.visitormanagement.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.AppRun;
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

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class ShareFeedbackAndPrinterTest {

    /** The request bodies that the screen's OkHttp logging interceptor writes. */
    private final StringBuffer sent = new StringBuffer();
    private final Logger okHttpLog = Logger.getLogger("okhttp3.OkHttpClient");
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            sent.append(record.getMessage()).append('\n');
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @After
    public void tearDown() {
        okHttpLog.removeHandler(capture);
        System.clearProperty("epos2.printers");
    }

    @Test
    public void guestSharesFeedbackFromTheHomeCard() {
        ShareFeedBackActivity screen = openFeedback();
        ((TextView) screen.findViewById(R.id.met_name)).setText("Kavya Rao");
        ((TextView) screen.findViewById(R.id.met_email_add)).setText("kavya");
        tapRow(screen.findViewById(R.id.rv_suggestion), 3);
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) screen.findViewById(R.id.met_description)).setText("Quiet floor, good coffee.");
        screen.findViewById(R.id.btn).performClick();

        AlertDialog thanks = thankYou();
        assertEquals("Thank you for your feedback!", ((TextView) thanks.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.success_View).getVisibility());
        assertTrue(form(), form().contains("email=kavya@gmail.com") && form().contains("rating=4")
                && form().contains("name=Kavya Rao") && form().contains("review=Quiet floor, good coffee."));
        thanks.findViewById(R.id.btn_okay).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void memberListIsBehindThePasscodeAndThePickedMemberIsWhoIsSent() {
        ShareFeedBackActivity screen = openFeedback();
        screen.findViewById(R.id.tv_select_member).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        TextView lock = search.findViewById(R.id.view_deliveries);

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
        assertFalse(prompt.isShowing());
        RecyclerView members = search.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> members.getAdapter() != null);
        assertEquals(4, members.getAdapter().getItemCount());
        tapRow(members, 2);

        assertFalse(search.isShowing());
        assertEquals("Farhan Ali", ((TextView) screen.findViewById(R.id.tv_invited_by_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.user_name_field).getVisibility());
        screen.findViewById(R.id.btn).performClick();
        thankYou();
        assertTrue(form(), form().contains("name=Farhan Ali") && form().contains("email=farhan@kitestudio.example")
                && form().contains("rating=5"));
    }

    @Test
    public void noStarsIsRefusedAndTheFormStays() {
        ShareFeedBackActivity screen = openFeedback();
        ((TextView) screen.findViewById(R.id.met_name)).setText("Kavya Rao");
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(0);
        screen.findViewById(R.id.btn).performClick();
        AppRun.waitFor(() -> screen.findViewById(R.id.progressbar).getVisibility() == View.GONE);

        assertTrue(form(), form().contains("rating=0"));
        assertEquals("Share Feedback", ((TextView) screen.findViewById(R.id.btn)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.success_View).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void discoveredPrinterIsKeptWhenPicked() {
        System.setProperty("epos2.printers", "TM-T82=TCP:192.168.1.50,TM-m30=BT:00:01:90:AA:BB:CC");
        Activity home = AppRun.home();
        home.findViewById(R.id.iv_guest_card).performClick();
        Activity settings = AppRun.follow(home);
        AppRun.row(settings.findViewById(R.id.rv_accounts), 5).performClick();
        Activity screen = AppRun.follow(settings);
        assertEquals(DiscoveryActivity.class, screen.getClass());
        ListView list = screen.findViewById(R.id.lstReceiveData);
        AppRun.idle(Duration.ofMillis(200));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

        screen.findViewById(R.id.btnRefresh).performClick();
        assertEquals(0, list.getAdapter().getCount());
        AppRun.idle(Duration.ofMillis(200));
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("BT:00:01:90:AA:BB:CC", new PrinterTCPSession(screen).getPrinterDetails().get(PrinterTCPSession.TCP));
        assertTrue(screen.isFinishing());
    }

    private ShareFeedBackActivity openFeedback() {
        Activity home = AppRun.home();
        home.findViewById(R.id.share_feedback_btn).performClick();
        Activity screen = AppRun.follow(home);
        assertEquals(ShareFeedBackActivity.class, screen.getClass());
        okHttpLog.addHandler(capture);
        return (ShareFeedBackActivity) screen;
    }

    /** Waits for the thank-you dialog that follows a feedback the server took. */
    private static AlertDialog thankYou() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, thanks);
        return thanks;
    }

    /** The form the feedback request carried, decoded. */
    private String form() {
        return URLDecoder.decode(sent.toString(), StandardCharsets.UTF_8);
    }

    private static void tapRow(View view, int position) {
        RecyclerView list = (RecyclerView) view;
        list.scrollToPosition(position);
        AppRun.idle(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
