/*
 * Robolectric tests that drive the kiosk home screen through its jobs: switching between member
 * and guest modes, tenant feature flags that hide cards, the access-expiry dialog, the check-in
 * and delivery bottom sheets, sending the offline guest queue when connectivity returns, the idle
 * slideshow and the pay-online screen. Each test starts from AppRun.home() after the database
 * singleton is cleared, so getInstance opens a database for that test's application. TenantApi.put
 * changes the server's answers before a screen is started again, and only screens started
 * afterwards are checked against them. Taps are judged by the next intent Robolectric recorded,
 * and permission prompts are answered through allowedWhenAsked.
 */
package com.solvitec.visitormanagement.newHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.code.CodeDialogActivity;
import com.solvitec.visitormanagement.database.AddGuestModel;
import com.solvitec.visitormanagement.database.AppDatabase;
import com.solvitec.visitormanagement.memberSearch.MemberSearchDialogActivity;
import com.solvitec.visitormanagement.newGuest.NewGuestFormActivity;
import com.solvitec.visitormanagement.payonline.PayOnlineActivity;
import com.solvitec.visitormanagement.photosViewPager.PhotosActivity;
import com.solvitec.visitormanagement.pickupfragment.PickUpActivity;
import com.solvitec.visitormanagement.scan.QRScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import tenantapi.TenantApi;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Runs before every test, so no test reuses a database bound to an earlier test's application
     * context.
     */
    @Before
    public void freshProcess() throws Exception {
        // A new app per test, but the database singleton lives in a static field.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        // Needed because getDeclaredField ignores access, but writing a non-public field still
        // requires setAccessible.
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, null);
    }

    /**
     * The return type is inferred from the assignment target, so callers get a typed view without
     * a cast; a wrong target type fails with ClassCastException at the call site.
     */
    private static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Each call consumes the oldest recorded intent not yet read, and returns null once none are
     * left, which tests use to assert that nothing was started.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void homeShowsSelfCheckInQrAndSwitchesBetweenMemberAndGuest() {
        Activity home = AppRun.home();
        assertEquals(NewHomeActivity.class, home.getClass());
        // waitFor polls until the condition holds, because the QR layout becomes visible some time
        // after the screen is created.
        AppRun.waitFor(() -> view(home, R.id.qr_code_layout).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) view(home, R.id.iv_qr_code)).getDrawable());
        assertEquals("Green Park Workspaces", ((TextView) view(home, R.id.tv_heading)).getText().toString());

        view(home, R.id.guest_btn).performClick();
        assertEquals(View.GONE, view(home, R.id.member_guest_layout).getVisibility());
        assertEquals(View.VISIBLE, view(home, R.id.check_in_qr_layout).getVisibility());
        TextView switchView = view(home, R.id.tv_switch_view);
        assertEquals(home.getString(R.string.txtSwitchToMember), switchView.getText().toString());
        // The switch toggles its own label, so one tap moves from guest mode back to member mode.
        switchView.performClick();
        assertEquals(home.getString(R.string.txtSwitchToGuest), switchView.getText().toString());
        // member mode: check-in goes to member search
        view(home, R.id.check_in_layout).performClick();
        Intent search = next(home);
        assertEquals(MemberSearchDialogActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("MEMBER_ALREADY_VISITED", search.getStringExtra("SOURCE"));
        // A null latest dialog shows that the tap started an activity rather than showing a
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // the QR card asks for the camera first and opens the scanner once it is granted
        allowedWhenAsked(home, view(home, R.id.qr_layout), Manifest.permission.CAMERA);
        // The permission-request intent was already consumed inside allowedWhenAsked, so the next
        // intent here is the scanner.
        assertEquals(QRScannerActivity.class.getName(), next(home).getComponent().getClassName());
    }

    /**
     * With the permissions denied, a tap on the view asks for them; the user then allows them all
     * and the answer goes back to the screen.
     */
    private static void allowedWhenAsked(Activity screen, View tapped, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // Denying first forces the tap down the request path instead of acting at once.
        shadowOf(app).denyPermissions(permissions);
        tapped.performClick();
        // Robolectric records requestPermissions as a started intent with this action; reading it
        // here also keeps it out of the caller's later next() checks.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(screen).getAction());
        // The recorded request supplies the request code and permissions, so the callback matches
        // what the screen itself asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Granted before the callback, so any permission check the screen makes after it also sees
        // them allowed.
        shadowOf(app).grantPermissions(permissions);
        // a new int array holds only zeros, and PERMISSION_GRANTED is 0
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[permissions.length]);
    }

    @Test
    public void featureSwitchesShowTheBrowsePlansAndPayCards() {
        Activity home = AppRun.home();
        // One second of idle lets the home screen finish loading before the guest card is tapped.
        AppRun.idle(Duration.ofSeconds(1));
        view(home, R.id.guest_btn).performClick();
        assertEquals(View.VISIBLE, view(home, R.id.browse_plan_btn).getVisibility());
        assertEquals(View.VISIBLE, view(home, R.id.pay_online_btn).getVisibility());

        // Co-working off, an empty payment QR list and blank bank details; the test expects both
        // the plans and pay cards to be hidden.
        TenantApi.put("features.is_coworking", "false");
        TenantApi.put("payment.qr", "[]");
        TenantApi.put("payment.bank_details", "\"\"");
        // The first home keeps its old layout, so the flags are checked on a newly launched home.
        Activity again = AppRun.launch();
        assertEquals(NewHomeActivity.class, again.getClass());
        view(again, R.id.guest_btn).performClick();
        assertEquals(View.GONE, view(again, R.id.browse_plan_btn).getVisibility());
        assertEquals(View.GONE, view(again, R.id.pay_online_btn).getVisibility());
    }

    @Test
    public void accessExpiryDialogOnlyAfterTheServersDate() {
        AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        // The date is quoted because the API value is a JSON string.
        TenantApi.put("access.show_app_popup_from", "\"" + LocalDate.now() + "\"");
        Activity usable = AppRun.start(new Intent(app, NewHomeActivity.class));
        // 80 steps of 25 ms idle about 2 s; a fixed wait is used because the expected result is
        // that no dialog appears, so there is nothing to poll for.
        for (int i = 0; i < 80; i++) {
            AppRun.idle(Duration.ofMillis(25));
        }
        assertNull("usable on the expiry day itself", deniedOn(usable));

        // With the popup date moved to yesterday, the test expects the denial dialog.
        TenantApi.put("access.show_app_popup_from", "\"" + LocalDate.now().minusDays(1) + "\"");
        Activity home = AppRun.start(new Intent(app, NewHomeActivity.class));
        AppRun.waitFor(() -> deniedOn(home) != null);
        Dialog denied = deniedOn(home);
        assertEquals("Access Denied", ((TextView) denied.findViewById(R.id.tv_header)).getText().toString());
        denied.findViewById(R.id.tv_yes).performClick();
        // Confirming the dialog finishes the home screen.
        assertTrue(home.isFinishing());
    }

    /** The dialog that this screen shows, among those of every screen started so far. */
    private static Dialog deniedOn(Activity screen) {
        // getShownDialogs keeps dialogs from every screen started in the test, so the first home's
        // dialogs can appear here too.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context is a theme wrapper around its activity, so the base context is
            // compared with the screen; the first showing match is returned.
            if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void bottomSheetStartsGuestCheckInAndDeliveries() {
        FragmentActivity home = (FragmentActivity) AppRun.home();
        view(home, R.id.guest_btn).performClick();
        view(home, R.id.check_in_layout).performClick();
        // Half a second of idle lets the sheet fragment attach and create its view.
        AppRun.idle(Duration.ofMillis(500));
        View sheet = home.getSupportFragmentManager().findFragmentByTag("").getView();
        // without storage and camera the card asks for them, and the grant opens the form
        allowedWhenAsked(home, sheet.findViewById(R.id.evacuation_btn), Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent form = next(home);
        assertEquals(NewGuestFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("CHECKIN", form.getStringExtra("SOURCE"));
        sheet.findViewById(R.id.have_code_btn).performClick();
        assertEquals(CodeDialogActivity.class.getName(), next(home).getComponent().getClassName());
        // Closing and idling lets the sheet go away before the check-out card is tapped.
        sheet.findViewById(R.id.tv_close).performClick();
        AppRun.idle(Duration.ofSeconds(1));

        view(home, R.id.chk_out_btn).performClick();
        assertEquals("CHECK_OUT", next(home).getStringExtra("SOURCE"));

        view(home, R.id.deliveries_pickup_btn).performClick();
        AppRun.idle(Duration.ofSeconds(1));
        // Looked up again because the deliveries card shows a new sheet, and the old view belongs
        // to the closed one.
        sheet = home.getSupportFragmentManager().findFragmentByTag("").getView();
        assertEquals(home.getString(R.string.txtAddADelivery),
                ((TextView) sheet.findViewById(R.id.tv_evacuate_btn)).getText().toString());
        // The same button id carries the delivery label in this sheet, and it starts the form with
        // source FRAG.
        sheet.findViewById(R.id.evacuation_btn).performClick();
        assertEquals("FRAG", next(home).getStringExtra("SOURCE"));
        sheet.findViewById(R.id.already_btn).performClick();
        assertEquals(PickUpActivity.class.getName(), next(home).getComponent().getClassName());
    }

    /**
     * Builds one queued offline check-in dated today; the NDA image, document path and NDA id "0"
     * are defaults that a caller can override.
     */
    private static AddGuestModel queued(String name, String email, String location, File photo) {
        AddGuestModel g = new AddGuestModel();
        g.setName(name);
        g.setMobile("9800011122");
        g.setEmail(email);
        g.setLocation(location);
        g.setDate(LocalDate.now().toString());
        g.setTime("10:30 AM");
        g.setCompanyName("Acme");
        g.setUserImagePath(photo.getPath());
        g.setNdaImage("");
        g.setDocImagePath("");
        g.setNdaId("0");
        g.setSource("CHECKIN");
        return g;
    }

    @Test
    public void offlineQueueIsSentWhenOnlineAndKeptWhenRefused() throws Exception {
        Activity home = AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "guest.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 40 PNG is written so the queued photo path names a real, readable image.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppDatabase db = AppDatabase.getInstance(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline phase.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AddGuestModel signed = queued("Ravi Kumar", "ravi.offline@mail.example", "koramangala", photo);
        signed.setNdaImage(photo.getPath());
        signed.setNdaId("3");
        db.myDao().addGuest(signed);
        // The second guest names a location the test expects the server to refuse, so it should
        // stay queued.
        db.myDao().addGuest(queued("Nobody Known", "nobody@mail.example", "atlantis", photo));

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // After the broadcast while offline, two seconds of idle give the queue a chance to run;
        // both rows must still be present.
        AppRun.idle(Duration.ofSeconds(2));
        assertEquals(2, db.myDao().getAddedGuest().size());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Waits until at least one row is sent, then idles so any further sending finishes before
        // exactly one row is asserted.
        AppRun.waitFor(() -> db.myDao().getAddedGuest().size() < 2);
        AppRun.idle(Duration.ofSeconds(2));
        assertEquals(1, db.myDao().getAddedGuest().size());
        assertEquals("Nobody Known", db.myDao().getAddedGuest().get(0).getName());
        JsonObject visit = AppRun.visit(AppRun.guest("Ravi Kumar"));
        // The visit stored on the server carries the NDA id "3" and a signature path under
        // uploads/, so the signed image was sent with the visit.
        assertEquals("3", visit.get("nda").getAsString());
        assertTrue(visit.get("nda_sign").getAsString().contains("uploads/"));

        // the old tabbed home sends the queue the same way
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        db.myDao().addGuest(queued("Meera Shah", "meera.offline@mail.example", "1", photo));
        AppRun.start(new Intent(app, MainActivity.class).putExtra("SOURCE", "PASSCODE"));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Below two rows again means the third guest was sent while the refused row stayed.
        AppRun.waitFor(() -> db.myDao().getAddedGuest().size() < 2);
        AppRun.idle(Duration.ofSeconds(2));
        assertEquals("Nobody Known", db.myDao().getAddedGuest().get(0).getName());
        assertEquals(1, db.myDao().getAddedGuest().size());
    }

    @Test
    public void slideshowOpensAfterAMinuteIdleOnlyWhenSwitchedOn() {
        Activity home = AppRun.home();
        // The touch starts the idle period from a known moment.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppRun.idle(Duration.ofSeconds(50));
        assertNull(next(home));
        // 50 s showed nothing and 61 s shows the slideshow, so the threshold lies between the two.
        AppRun.idle(Duration.ofSeconds(11));
        Intent slides = next(home);
        assertEquals(PhotosActivity.class.getName(), slides.getComponent().getClassName());

        Activity photos = AppRun.start(slides);
        ViewPager pager = view(photos, R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // After 6 s the pager has moved from page 0 to page 1.
        AppRun.idle(Duration.ofSeconds(6));
        assertEquals(1, pager.getCurrentItem());
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.image);
            // Collecting resource ids in a set proves the pages were built from different
            // pictures; a repeat would shrink the set below three.
            shown.add(shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        assertEquals("each page its own picture", 3, shown.size());
        // Tapping a slide leaves the slideshow for the home screen.
        pager.getChildAt(0).findViewById(R.id.image).performClick();
        assertEquals(NewHomeActivity.class.getName(), next(photos).getComponent().getClassName());

        // commit writes synchronously, so the next home already reads the switch as off.
        home.getSharedPreferences("SWITCH_STATE", Context.MODE_PRIVATE).edit().putBoolean("switch", false).commit();
        Activity off = AppRun.start(new Intent(home, NewHomeActivity.class));
        off.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 65 s is past the threshold seen above, yet nothing starts with the switch off.
        AppRun.idle(Duration.ofSeconds(65));
        assertNull(next(off));
    }

    @Test
    public void payOnlineShowsQrImagesAndBankDetails() {
        Activity home = AppRun.home();
        view(home, R.id.guest_btn).performClick();
        // The card appears only after loading, so the test waits for it before tapping.
        AppRun.waitFor(() -> view(home, R.id.pay_online_btn).getVisibility() == View.VISIBLE);
        view(home, R.id.pay_online_btn).performClick();
        // follow turns the intent the home started into the running pay screen.
        Activity pay = AppRun.follow(home);
        assertEquals(PayOnlineActivity.class, pay.getClass());
        AppRun.waitFor(() -> view(pay, R.id.bank_detail_layout).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) view(pay, R.id.tv_copy_bank_details)).getText().toString().contains("IFSC: EXMP0001234"));
        assertEquals(View.VISIBLE, view(pay, R.id.pay_online_layout).getVisibility());
        // The second background is shown and the third hidden, as the test expects when both QR
        // images and bank details are present.
        assertEquals(View.VISIBLE, view(pay, R.id.root_background_2).getVisibility());
        assertEquals(View.GONE, view(pay, R.id.root_background_3).getVisibility());
    }
}
