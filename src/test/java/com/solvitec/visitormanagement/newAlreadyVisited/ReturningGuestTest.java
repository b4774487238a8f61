/*
 * Drives the one-page returning-guest form and the searches that lead to it or to the multi-page
 * NewGuestFormActivity wizard. openForm walks from home to the check-in dialog, then the
 * already-visited search, then the first result. sign, submit, photo, row, text and latest are
 * shared with CodeCheckInTest. Dialogs are always read as the latest one shown, so each helper
 * depends on the order in which the app opens them. offline() swaps in a ProxySelector aimed at an
 * unreachable proxy, and the @After method restores the selector saved in PROXIES.
 */
package com.solvitec.visitormanagement.newAlreadyVisited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.Signature.SignatureView;
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersModel;
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyVisitedActivity;
import com.solvitec.visitormanagement.alreadyMemberCheckIn.SearchByNameActivity;
import com.solvitec.visitormanagement.alreadyMemberCheckIn.SearchResultActivity;
import com.solvitec.visitormanagement.newGuest.NewGuestFormActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import tenantapi.TenantApi;

/** Returning guests on the one-page form, opened from the home screen's "already visited" search. */
@RunWith(RobolectricTestRunner.class)
public class ReturningGuestTest {

    /**
     * Saved once when the class loads, so every test can put the real selector back after
     * offline().
     */
    private static final ProxySelector PROXIES = ProxySelector.getDefault();

    @After
    public void online() {
        ProxySelector.setDefault(PROXIES);
    }

    @Test
    public void guestVerifiesMobilePicksHostTakesPhotoSignsAndChecksIn() {
        Activity form = openForm(AppRun.home(), "Priya");
        assertEquals("Priya Nair", text(form, R.id.met_full_name));

        form.findViewById(R.id.btn_verify).performClick();
        AppRun.waitFor(() -> latest().findViewById(R.id.pinCodeEditText) != null);
        Dialog otp = latest();
        ((EditText) otp.findViewById(R.id.pinCodeEditText)).setText("0000".equals(TenantApi.lastOtp("9845000004")) ? "1111" : "0000");
        otp.findViewById(R.id.tvProceed).performClick();
        AppRun.waitFor(() -> "Invalid OTP.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong OTP raises a toast and keeps the dialog open; the real OTP then closes it.
        assertTrue(otp.isShowing());
        ((EditText) otp.findViewById(R.id.pinCodeEditText)).setText(TenantApi.lastOtp("9845000004"));
        otp.findViewById(R.id.tvProceed).performClick();
        AppRun.waitFor(() -> !otp.isShowing());

        form.findViewById(R.id.host_layout).performClick();
        Dialog hosts = latest();
        ((EditText) hosts.findViewById(R.id.edt_search)).setText("Rohan");
        RecyclerView hostList = hosts.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> hostList.getAdapter() != null);
        row(hostList, 0).performClick();
        assertEquals("Rohan Mehta", text(form, R.id.tv_invited_by_name2));
        pickFromSheet(form, R.id.event_layout, R.id.recyclerView);
        assertEquals("Founders Meetup", text(form, R.id.tv_event_name));
        // A plan is picked first and then its duration; the summary joins both as "Day Pass
        // (Duration: 1 Days)".
        pickFromSheet(form, R.id.tv_choose_plan, R.id.recyclerView);
        pickFromSheet(form, R.id.booking_duration_linear_layout, R.id.rv_booking_duration);
        assertEquals("Day Pass (Duration: 1 Days)", text(form, R.id.tv_selected_plan));
        assertEquals("1 Days", text(form, R.id.tv_booking_duration));

        // The portrait and the ID card are each captured through the camera dialog before signing.
        photo(form, R.id.photo_layout);
        photo(form, R.id.iv_doc_card);
        sign(form);
        Dialog done = submit(form, true);
        assertEquals("Welcome, Priya Nair! You are checked in at Koramangala. Rohan Mehta has been told you are here.",
                text(done.findViewById(R.id.tvMessage)));
        // The guest's stored id_proof path must contain "uploads/", showing the card image was
        // uploaded.
        assertTrue(AppRun.guest("Priya Nair").get("id_proof").getAsString().contains("uploads/"));
    }

    @Test
    public void formSentWithoutANetworkPutsTheButtonBackAndSaysSo() {
        Activity form = openForm(AppRun.home(), "Karan");
        sign(form);
        // The network is cut only after the form has loaded, so only the check-in request fails.
        offline();
        form.findViewById(R.id.btn_add).performClick();
        ((RadioButton) latest().findViewById(R.id.rbAgree)).setChecked(true);
        latest().findViewById(R.id.tv_next).performClick();
        AppRun.waitFor(() -> "The internet connection appears to be offline.".equals(ShadowToast.getTextOfLatestToast()));
        // The failure must hide the progress bar and give the button its label back.
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Check In", text(form, R.id.btn_add));
    }

    @Test
    public void guestListsThatCannotLoadSayTheConnectionIsOffline() {
        AppRun.home();
        offline();
        AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SearchByNameActivity.class));
        AppRun.waitFor(() -> "The internet connection appears to be offline.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // The face search's result screen loads its list too, and must report the same offline
        // toast.
        AppRun.start(searchResult());
        AppRun.waitFor(() -> "The internet connection appears to be offline.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGuestWithoutAnEmailHidesNoOtherGuestFromTheSearch() {
        AppRun.home();
        // A JSON null email on the first guest must not stop either search screen from filtering
        // to the one matching name.
        TenantApi.put("guests.0.email", "null");
        for (Intent intent : new Intent[]{new Intent(RuntimeEnvironment.getApplication(), SearchByNameActivity.class), searchResult()}) {
            Activity search = AppRun.start(intent);
            RecyclerView list = search.findViewById(R.id.recyclerView);
            AppRun.waitFor(() -> list.getAdapter() != null);
            ((EditText) search.findViewById(R.id.met_search_guest)).setText("Priya");
            assertEquals(1, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void guestSearchesAndTheFormWriteNoTokenToTheLog() {
        Activity home = AppRun.home();
        StringBuilder log = new StringBuilder();
        // Collects every OkHttp log message, so the test can check that AppRun.KEY never appears.
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(handler);
        try {
            RecyclerView list = AppRun.start(new Intent(home, SearchByNameActivity.class)).findViewById(R.id.recyclerView);
            AppRun.waitFor(() -> list.getAdapter() != null);
            Activity form = openForm(home, "Karan");
            sign(form);
            form.findViewById(R.id.btn_add).performClick();
            latest().findViewById(R.id.tv_next).performClick();
            AppRun.waitFor(() -> latest().findViewById(R.id.tv_yes) != null);
        } finally {
            // Removed in finally, so a failed wait does not leave the handler attached for later
            // tests.
            Logger.getLogger("okhttp3.OkHttpClient").removeHandler(handler);
        }
        assertFalse(log.toString().contains(AppRun.KEY));
    }

    /** The face search's result screen, showing Priya Nair. */
    private static Intent searchResult() {
        Bundle bundle = new Bundle();
        // The result screen expects a Guest serialised under "MODEL", inside a Bundle under
        // "BUNDLE".
        bundle.putSerializable("MODEL", new Gson().fromJson("{\"name\": \"Priya Nair\"}", AlreadyCheckedInMembersModel.Guest.class));
        return new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("BUNDLE", bundle);
    }

    /** Every request from now on goes to a proxy that is not there, as when the network is down. */
    public static void offline() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is routed to an HTTP proxy at a loopback address where nothing
                // answers, so connections fail as they would offline.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Test
    public void guestStillCheckedInIsCheckedOutFirstAndARefusedDeclarationShowsRed() {
        Activity form = openForm(AppRun.home(), "Karan");
        sign(form);
        form.findViewById(R.id.btn_add).performClick();
        Dialog covid = latest();
        ((RadioButton) covid.findViewById(R.id.rbDisAgree)).setChecked(true);
        covid.findViewById(R.id.tv_next).performClick();
        AppRun.waitFor(() -> latest().findViewById(R.id.tv_yes) != null);
        Dialog already = latest();
        assertTrue(text(already.findViewById(R.id.tvDialogContent)).startsWith("Karan Shah is already checked in at Koramangala"));
        already.findViewById(R.id.tv_yes).performClick();
        AppRun.waitFor(() -> latest().findViewById(R.id.tvMessage) != null);
        Dialog done = latest();
        assertTrue(text(done.findViewById(R.id.tvMessage)).startsWith("Welcome, Karan Shah!"));
        // A refused declaration gives the welcome dialog the red background. Drawables are
        // compared by constant state, because each lookup returns a new instance.
        assertEquals(form.getResources().getDrawable(R.drawable.dialog_red_drawable).getConstantState(),
                done.findViewById(R.id.linearLayout).getBackground().getConstantState());
    }

    @Test
    public void byNameTheChosenGuestOpensThePrefilledWizardWhichSendsAPut() {
        AppRun.home();
        Activity byName = AppRun.follow(hubCard(R.id.already_visited));
        assertEquals(SearchByNameActivity.class, byName.getClass());
        RecyclerView list = byName.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> list.getAdapter() != null);
        ((EditText) byName.findViewById(R.id.met_search_guest)).setText("Meera");
        row(list, 0).performClick();
        FragmentActivity wizard = (FragmentActivity) AppRun.follow(byName);
        assertEquals(NewGuestFormActivity.class, wizard.getClass());
        // Wizard pages are reached through their fragment tags; settle() gives the verification
        // and the page change time to finish.
        page(wizard, 0).findViewById(R.id.btn_verify).performClick();
        settle();
        page(wizard, 0).findViewById(R.id.round_next).performClick();
        settle();
        // Page 2 holds the signature pad, so the frame is signed there.
        sign((ViewGroup) page(wizard, 2).findViewById(R.id.frameLayout));
        page(wizard, 2).findViewById(R.id.round_next).performClick();
        AppRun.idle(java.time.Duration.ofMillis(300));
        page(wizard, 3).findViewById(R.id.btn_capture).performClick();
        AppRun.idle(java.time.Duration.ofMillis(300));
        page(wizard, 3).findViewById(R.id.round_next).performClick();
        AppRun.idle(java.time.Duration.ofMillis(300));
        page(wizard, 4).findViewById(R.id.round_next).performClick();
        ((RadioButton) latest().findViewById(R.id.radioButtonAgree)).setChecked(true);
        latest().findViewById(R.id.tv_next).performClick();
        AppRun.waitFor(() -> latest().findViewById(R.id.tv_welcome_user) != null);
        assertTrue(text(latest().findViewById(R.id.tv_welcome_user)).startsWith("Welcome, Meera Iyer!"));
    }

    @Test
    public void byFaceThePhotoOfAnEarlierVisitFindsTheGuestWhoConfirmsOrRetakes() {
        AppRun.home();
        // Face recognition is switched on and the app relaunched; the first capture matches
        // nobody.
        TenantApi.put("features.face_recog_enabled", "true");
        Activity home = AppRun.launch();
        Activity camera = AppRun.follow(hubCard(R.id.already_visited));
        assertEquals(AlreadyVisitedActivity.class, camera.getClass());
        camera.findViewById(R.id.btn_capture).performClick();
        AppRun.waitFor(() -> "No guest matches this face.".equals(ShadowToast.getTextOfLatestToast()));

        Activity form = openForm(home, "Priya");
        photo(form, R.id.photo_layout);
        sign(form);
        // A guest checks in with a photo; Okay closes the form, and follow consumes its start so
        // the next capture's result is read.
        submit(form, true).findViewById(R.id.btn_okay).performClick();
        AppRun.follow(form);

        Activity found = capture(camera);
        assertEquals(SearchResultActivity.class, found.getClass());
        assertEquals("Priya Nair", text(found, R.id.textview_name));
        // Retake finishes the result screen, and the next capture finds the guest again.
        found.findViewById(R.id.tv_retake).performClick();
        assertTrue(found.isFinishing());
        found = capture(camera);
        assertEquals(SearchResultActivity.class, found.getClass());
        // Tapping the photo opens the wizard prefilled with the found guest's name.
        found.findViewById(R.id.photo_layout).performClick();
        FragmentActivity wizard = (FragmentActivity) AppRun.follow(found);
        assertEquals(NewGuestFormActivity.class, wizard.getClass());
        assertEquals("Priya Nair", text(page(wizard, 0).findViewById(R.id.met_name)));
    }

    private static Activity capture(Activity camera) {
        camera.findViewById(R.id.btn_capture).performClick();
        // Waits until the capture has queued an activity start, then follows it.
        AppRun.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        return AppRun.follow(camera);
    }

    /** The check-in hub of the first home screen, and one of its cards. */
    private static Activity hubCard(int card) {
        Activity main = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.check_in_view).performClick();
        Activity hub = AppRun.follow(main);
        hub.findViewById(card).performClick();
        return hub;
    }

    private static void settle() {
        // 15 idles of 100 ms give 1.5 s for delayed work to run.
        for (int i = 0; i < 15; i++) AppRun.idle(java.time.Duration.ofMillis(100));
    }

    private static View page(FragmentActivity wizard, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so a page
        // is found without going through the adapter.
        return wizard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** Home, check in, "already visited", a search for the name, the first guest found. */
    static Activity openForm(Activity home, String name) {
        home.findViewById(R.id.check_in_layout).performClick();
        AppRun.idle(java.time.Duration.ofMillis(500));
        latest().findViewById(R.id.already_btn).performClick();
        Activity search = AppRun.follow(home);
        ((EditText) search.findViewById(R.id.met_search)).setText(name);
        RecyclerView list = search.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        row(list, 0).performClick();
        Activity form = AppRun.follow(search);
        assertEquals(NewAlreadyVisitedActivity.class, form.getClass());
        return form;
    }

    /** Opens a bottom sheet from the form and picks its first row. */
    private static void pickFromSheet(Activity form, int opener, int listId) {
        // The dialog shown before the opener is remembered, so the wait below only ends on a new
        // sheet whose list has rows.
        Dialog before = latest();
        form.findViewById(opener).performClick();
        AppRun.waitFor(() -> {
            if (latest() == before) return false;
            RecyclerView list = latest().findViewById(listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        row(latest().findViewById(listId), 0).performClick();
        AppRun.idle(java.time.Duration.ofMillis(300));
    }

    static void photo(Activity form, int card) {
        form.findViewById(card).performClick();
        Dialog camera = latest();
        camera.findViewById(R.id.btn_capture).performClick();
        AppRun.idle(java.time.Duration.ofMillis(300));
        camera.findViewById(R.id.tv_done).performClick();
    }

    static void sign(Activity form) {
        sign((ViewGroup) form.findViewById(R.id.frameLayout));
    }

    static void sign(ViewGroup pad) {
        View signature = null;
        for (int i = 0; i < pad.getChildCount(); i++) {
            // Keeps the last SignatureView child of the pad; if there is none, the first dispatch
            // throws a NullPointerException.
            if (pad.getChildAt(i) instanceof SignatureView) signature = pad.getChildAt(i);
        }
        // Down at (10,10), a move to (60,40) at 10 ms and up at 20 ms make one stroke, enough for
        // the form to count as signed.
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    /** Check in, answer the COVID declaration, and wait for the welcome dialog. */
    static Dialog submit(Activity form, boolean agree) {
        form.findViewById(R.id.btn_add).performClick();
        Dialog covid = latest();
        ((RadioButton) covid.findViewById(agree ? R.id.rbAgree : R.id.rbDisAgree)).setChecked(true);
        covid.findViewById(R.id.tv_next).performClick();
        // Waits for the welcome message, since it only appears after the check-in request returns.
        AppRun.waitFor(() -> latest().findViewById(R.id.tvMessage) != null);
        return latest();
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static View row(RecyclerView list, int position) {
        // Measuring at exactly 1000 by 2000 and laying out makes the RecyclerView bind view
        // holders without a real window; a row outside that area has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
