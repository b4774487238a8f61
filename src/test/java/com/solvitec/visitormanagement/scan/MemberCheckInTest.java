/*
 * Drives the kiosk's member check-in and check-out under Robolectric, from the home screen through
 * the scanner, search and dialogs. Results are checked through dialog text, toasts, started
 * intents and the check-in records TenantApi keeps. A scan works by encoding a payload into a PNG
 * with ZXing and setting the "codescanner.frame" system property to its path before the scanner
 * opens, so scan() writes the frame before clicking the card. The inDialog, tap and dialogText
 * helpers all read Robolectric's latest dialog, so each step acts on whichever dialog opened last.
 * The @After method restores the JVM-wide property, proxy selector and time zone that single tests
 * change.
 */
package com.solvitec.visitormanagement.scan;

import static com.solvitec.visitormanagement.newAlreadyVisited.ReturningGuestTest.offline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.checkOutFragment.GuestCheckOutActivity;
import com.solvitec.visitormanagement.code.CodeDialogActivity;
import com.solvitec.visitormanagement.memberSearch.MemberSearchDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ProxySelector;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import tenantapi.TenantApi;

/** Members checking in and out at the kiosk: by their QR code, or by name. */
@RunWith(RobolectricTestRunner.class)
public class MemberCheckInTest {

    /**
     * Captured once at class load so noFrame can put back the JVM-wide selector after a test that
     * replaces it.
     */
    private static final ProxySelector PROXIES = ProxySelector.getDefault();
    /**
     * The UTC test sets the zone to Asia/Kolkata; without restoring it, later tests in the same
     * JVM would run in that zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void noFrame() {
        // Clearing the property stops a later test that opens a scanner without calling frame()
        // from reading the previous test's image.
        System.clearProperty("codescanner.frame");
        ProxySelector.setDefault(PROXIES);
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void memberQrChecksInWithAPhotoThenChecksOut() throws Exception {
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();

        // The frame carries {"id": 101}. btn_capture takes the photo and tv_done confirms, and the
        // welcome title must name the member TenantApi holds under that id.
        scan(home, R.id.qr_layout, "{\"id\": 101}");
        tap(R.id.btn_capture);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.title).startsWith("Welcome, Rohan Mehta!"));

        // Scanning the same id through the check-out card must end in a goodbye for the same
        // member, so the check-in above has to have succeeded first.
        scan(home, R.id.chk_out_btn, "{\"id\": 101}");
        AppRun.waitFor(() -> dialogText(R.id.title).startsWith("Goodbye, Rohan Mehta!"));
    }

    @Test
    public void unknownMemberQrIsRefusedAndAGuestQrOpensTheCodeFlow() throws Exception {
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();
        // No photo is taken before tv_done here; the message must quote the unknown id 999 back.
        scan(home, R.id.qr_layout, "{\"id\": 999}");
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.tvDialogContent).equals("No member with id 999 was found."));

        home.findViewById(R.id.guest_btn).performClick();
        // On the guest card, a payload with a "code" key starts CodeDialogActivity and passes the
        // code in the CODE extra instead of checking a member in.
        Activity scanner = scan(home, R.id.qr_layout, "{\"code\": \"GP4K7\"}");
        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(CodeDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GP4K7", next.getStringExtra("CODE"));
    }

    @Test
    public void memberChecksInByNameForAnEventWithAPhoto() {
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();
        home.findViewById(R.id.check_in_layout).performClick();
        // The search is its own activity, started by AppRun from the intent that the home screen
        // queued.
        Activity search = AppRun.start(shadowOf(home).getNextStartedActivity());

        ((MaterialEditText) search.findViewById(R.id.met_search)).setText("Ana");
        RecyclerView members = search.findViewById(R.id.rv_search);
        // The visibility check keeps the wait from passing on an adapter that is set but still
        // hidden; "Ana" must narrow the list to exactly one member.
        AppRun.waitFor(() -> members.getVisibility() == View.VISIBLE && count(members) == 1);
        tapRow(members, 0);

        // tv_Skip appearing marks the event dialog. This time an event row is picked instead of
        // skipping, and the list is expected to hold two events.
        AppRun.waitFor(() -> inDialog(R.id.tv_Skip) != null);
        RecyclerView events = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        assertEquals(2, count(events));
        tapRow(events, 0);
        tap(R.id.btn_capture);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.tvMessage).startsWith("Welcome, Ananya Iyer!"));

        // Checked in already: the server refuses a second check-in.
        ((MaterialEditText) search.findViewById(R.id.met_search)).setText("Ananya");
        AppRun.waitFor(() -> count(members) == 1);
        tapRow(members, 0);
        AppRun.waitFor(() -> inDialog(R.id.tv_Skip) != null);
        // The second attempt skips the event and confirms without a photo, so the refusal comes
        // from the check-in request itself.
        tap(R.id.tv_Skip);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.tvDialogContent).startsWith("Ananya Iyer is already checked in"));
    }

    @Test
    public void checkOutSearchFindsTheCheckedInGuestAndOpensTheirCheckOut() {
        Activity home = AppRun.home();
        home.findViewById(R.id.chk_out_btn_guest).performClick();
        Activity search = AppRun.start(shadowOf(home).getNextStartedActivity());
        RecyclerView guests = search.findViewById(R.id.rv_search);
        // Waiting for the checked-in list to load first makes the "Kar" filter run on loaded data,
        // not on an empty list.
        AppRun.waitFor(() -> ((MemberSearchDialogActivity) search).getCheckOutModelList().size() == 1);
        ((MaterialEditText) search.findViewById(R.id.met_search)).setText("Kar");
        AppRun.waitFor(() -> count(guests) == 1);
        tapRow(guests, 0);
        assertEquals(GuestCheckOutActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkInAndOutTimesAreSentInUtcOnADeviceThatIsNot() throws Exception {
        // Kolkata is UTC+5:30, so a stamp written in device time would be about 330 minutes off
        // UTC and fail the 5-minute check below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();
        scan(home, R.id.qr_layout, "{\"id\": 101}");
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.title).startsWith("Welcome, Rohan Mehta!"));
        scan(home, R.id.chk_out_btn, "{\"id\": 101}");
        AppRun.waitFor(() -> dialogText(R.id.title).startsWith("Goodbye, Rohan Mehta!"));
        // Rohan is checked in by QR and out again, and Ananya is checked in by name without a
        // photo, which gives the three stamps checked below.
        Activity search = byName(home);
        checkInByName(search, "Ananya", false);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.tvMessage).startsWith("Welcome, Ananya Iyer!"));

        JsonObject rohan = checkIn(101), ananya = checkIn(102);
        for (String stamp : new String[]{rohan.get("start").getAsString(), rohan.get("end").getAsString(), ananya.get("start").getAsString()}) {
            // Stamps are parsed as zone-less LocalDateTime and compared with the current UTC wall
            // time. A stamp written within the run is a few minutes off at most, while one in
            // device time is off by about 330.
            long off = Duration.between(LocalDateTime.parse(stamp), LocalDateTime.now(ZoneOffset.UTC)).abs().toMinutes();
            assertTrue(stamp + " is not UTC", off < 5);
        }
    }

    @Test
    public void byNameAnUnmatchedTermClearsTheListAndASkippedPhotoSendsNone() {
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();
        Activity search = byName(home);
        RecyclerView members = search.findViewById(R.id.rv_search);
        ((MaterialEditText) search.findViewById(R.id.met_search)).setText("Ana");
        AppRun.waitFor(() -> count(members) == 1);
        ((MaterialEditText) search.findViewById(R.id.met_search)).setText("Anaxyz");
        // "Anaxyz" matches nobody, so the adapter must drop to zero rows rather than keep the last
        // result.
        AppRun.waitFor(() -> count(members) == 0);

        // Ananya (102) is taken with a photo and Deepa (104) without, so only 102's stored
        // check-in may carry a "photo" field.
        checkInByName(search, "Ananya", true);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.tvMessage).startsWith("Welcome, Ananya Iyer!"));
        checkInByName(search, "Deepa", false);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.tvMessage).startsWith("Welcome, Deepa Menon!"));
        assertTrue(checkIn(102).has("photo"));
        assertFalse(checkIn(104).has("photo"));
    }

    @Test
    public void aCheckInThatFailsClosesTheProgressDialogAndSaysSo() throws Exception {
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();
        Activity search = byName(home);
        // html_replies maps the members/checkin call to the given status. A 502 must give a toast
        // naming the code, and the search's progress dialog must be closed afterwards.
        TenantApi.put("html_replies", "{\"v1:members/checkin\": 502}");
        checkInByName(search, "Ananya", false);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> "Check-in failed (error 502).".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((MemberSearchDialogActivity) search).getProgressDialog().isShowing());

        // With status 200 the expected toast says the reply could not be read, so this case covers
        // a success status whose body the app cannot use.
        TenantApi.put("html_replies", "{\"v1:members/checkin\": 200}");
        checkInByName(search, "Ananya", false);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> "The server's reply could not be read.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((MemberSearchDialogActivity) search).getProgressDialog().isShowing());

        TenantApi.put("html_replies", "{\"v1:members/checkin\": 502}");
        scan(home, R.id.qr_layout, "{\"id\": 101}");
        // Reset after the scan so the wait below cannot pass on the 502 toast left by the first
        // case; the QR path has no search progress dialog, so the latest dialog is checked
        // instead.
        ShadowToast.reset();
        tap(R.id.tv_done);
        AppRun.waitFor(() -> "Check-in failed (error 502).".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The check-in is prepared while still online, so only the final submit meets the lost
        // connection.
        checkInByName(search, "Ananya", false);
        offline();
        tap(R.id.tv_done);
        AppRun.waitFor(() -> "The internet connection appears to be offline.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((MemberSearchDialogActivity) search).getProgressDialog().isShowing());
    }

    @Test
    public void scanThatIsNotJsonOrHasNoCodeIsRefusedAndTheScannerStaysOpen() throws Exception {
        Activity home = AppRun.home();
        home.findViewById(R.id.guest_btn).performClick();
        // "hello" is not JSON: a toast appears, no activity is queued, and the scanner stays as it
        // was.
        Activity scanner = scan(home, R.id.qr_layout, "hello");
        assertEquals("Invalid QR code, please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanner).getNextStartedActivity());

        ShadowToast.reset();
        frame("{\"id\": 101}");
        // Opened directly with SOURCE=CODE, a member payload has no "code" key and is refused the
        // same way; the activity must not be finishing.
        Activity forCode = AppRun.start(new Intent(home, QRScannerActivity.class).putExtra("SOURCE", "CODE"));
        AppRun.idle(Duration.ofMillis(200));
        assertEquals("Invalid QR code, please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(forCode.isFinishing());
    }

    @Test
    public void memberPickerSearchSkipsAMemberWithoutAnEmail() {
        AppRun.home();
        // With the first member's email set to null, the picker opened with SOURCE=FRAG is
        // expected to list four members, and "Deepa" must still be found.
        TenantApi.put("members.0.email", "null");
        Activity picker = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MemberSearchDialogActivity.class).putExtra("SOURCE", "FRAG"));
        RecyclerView members = picker.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> count(members) == 4);
        ((MaterialEditText) picker.findViewById(R.id.met_search)).setText("Deepa");
        AppRun.waitFor(() -> count(members) == 1);
    }

    /** The member check-in by name, opened from the member home. */
    private static Activity byName(Activity home) {
        home.findViewById(R.id.check_in_layout).performClick();
        // The click only queues the intent; AppRun.start creates the search activity from it.
        return AppRun.start(shadowOf(home).getNextStartedActivity());
    }

    /** Searches the member, picks them, skips the event and takes a photo or not. */
    private static void checkInByName(Activity search, String name, boolean photo) {
        RecyclerView members = search.findViewById(R.id.rv_search);
        ((MaterialEditText) search.findViewById(R.id.met_search)).setText(name);
        // The name check stops a lone row left from the previous search from passing the wait
        // before the new term's result arrives.
        AppRun.waitFor(() -> count(members) == 1
                && ((TextView) AppRun.row(members, 0).findViewById(R.id.tv_name)).getText().toString().startsWith(name));
        tapRow(members, 0);
        AppRun.waitFor(() -> inDialog(R.id.tv_Skip) != null);
        tap(R.id.tv_Skip);
        // Without a photo, the photo dialog is left open with nothing captured; callers tap
        // tv_done themselves.
        if (photo) tap(R.id.btn_capture);
    }

    /** The server's check-in of that member. */
    private static JsonObject checkIn(int member) {
        // Scans the JSON array TenantApi stores under member_checkins and returns the first record
        // for the member. If none matches, it throws an AssertionError naming the id, so the test
        // fails there.
        for (JsonElement e : JsonParser.parseString(TenantApi.get("member_checkins")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("member").getAsInt() == member) return e.getAsJsonObject();
        }
        throw new AssertionError("no check-in of member " + member);
    }

    private static void frame(String payload) throws Exception {
        // Renders the payload into a 300×300 BitMatrix; each set module becomes a black pixel and
        // each clear one white.
        BitMatrix code = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // Each call writes a new temp file; the property hands its path to whatever reads the
        // frame.
        File png = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", png);
        System.setProperty("codescanner.frame", png.getPath());
    }

    /** Shows the scanner a QR image of the payload and opens it with the given home card. */
    private static Activity scan(Activity home, int card, String payload) throws Exception {
        frame(payload);
        home.findViewById(card).performClick();
        Activity scanner = AppRun.start(shadowOf(home).getNextStartedActivity());
        // The 200 ms idle gives the scanner time to read the frame before the caller checks toasts
        // or started intents.
        AppRun.idle(Duration.ofMillis(200));
        return scanner;
    }

    private static View inDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog has been shown yet, so AppRun.waitFor conditions can poll
        // this without failing.
        return dialog == null ? null : dialog.findViewById(id);
    }

    private static void tap(int id) {
        // There is no null guard: a missing view throws here and fails the test at that step.
        inDialog(id).performClick();
        AppRun.idle(Duration.ofMillis(200));
    }

    private static String dialogText(int id) {
        TextView text = (TextView) inDialog(id);
        // An empty string makes the startsWith and equals conditions false until the dialog and
        // its view exist.
        return text == null ? "" : text.getText().toString();
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as 0, so waits on a count keep polling instead of
        // throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static void tapRow(RecyclerView list, int position) {
        // Clicks the row view that AppRun.row returns for the position, then idles 200 ms so the
        // click's work runs before the next step.
        AppRun.row(list, position).performClick();
        AppRun.idle(Duration.ofMillis(200));
    }
}
