/*
 * Checks in through the code dialog reached from the home check-in card: with a typed guest code,
 * a scanned authorised-personnel QR code, an unknown code, and from the older hub's code screen.
 * It borrows sign, submit, text and latest from ReturningGuestTest, so the same order applies:
 * sign, press check in, answer the declaration, read the welcome dialog. Scanning reads a PNG
 * frame whose path is held in the "codescanner.frame" system property, cleared after each test.
 */
package com.solvitec.visitormanagement.newAlreadyVisited;

import static com.solvitec.visitormanagement.newAlreadyVisited.ReturningGuestTest.latest;
import static com.solvitec.visitormanagement.newAlreadyVisited.ReturningGuestTest.sign;
import static com.solvitec.visitormanagement.newAlreadyVisited.ReturningGuestTest.submit;
import static com.solvitec.visitormanagement.newAlreadyVisited.ReturningGuestTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.MainActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.code.CodeDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import tenantapi.TenantApi;

/** Check-in with a guest code or an authorised-personnel code, typed or scanned. */
@RunWith(RobolectricTestRunner.class)
public class CodeCheckInTest {

    @After
    public void noFrame() {
        System.clearProperty("codescanner.frame");
    }

    @Test
    public void typedGuestCodeOpensTheInvitedGuestsFormAndChecksIn() {
        CodeDialogActivity code = openCode(AppRun.home());
        ((EditText) code.findViewById(R.id.otp_view)).setText("gp4k7");
        code.findViewById(R.id.btn).performClick();
        // A known guest code leads to the one-page form, prefilled with the guest and the inviting
        // host.
        Activity form = AppRun.follow(code);
        assertEquals(NewAlreadyVisitedActivity.class, form.getClass());
        assertEquals("Meera Iyer", text(form, R.id.met_full_name));
        assertEquals("Rohan Mehta", text(form, R.id.tv_invited_user_name));
        sign(form);
        Dialog done = submit(form, true);
        assertEquals("Welcome, Meera Iyer! You are checked in at Koramangala. Rohan Mehta has been told you are here.",
                text(done.findViewById(R.id.tvMessage)));
    }

    @Test
    public void scannedAuthorisedPersonnelCodeOpensTheirLockedForm() throws Exception {
        CodeDialogActivity code = openCode(AppRun.home());
        File frame = File.createTempFile("frame", ".png");
        // The QR payload is a JSON object holding the code, drawn at 300 by 300 modules.
        BitMatrix qr = new QRCodeWriter().encode("{\"code\":\"AUTH7\"}", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            // Set modules are painted black and the rest white, so the frame holds a plain
            // two-colour QR image.
            for (int y = 0; y < 300; y++) image.setRGB(x, y, qr.get(x, y) ? 0 : 0xffffff);
        }
        ImageIO.write(image, "png", frame);
        System.setProperty("codescanner.frame", frame.getPath());
        // The scan button reads the frame file and returns to a fresh code dialog with the code
        // filled in.
        code.findViewById(R.id.ic_scan).performClick();
        Activity scanned = AppRun.follow(code);
        assertEquals(CodeDialogActivity.class, scanned.getClass());
        assertEquals("AUTH7", text(scanned, R.id.otp_view));
        ((CompoundButton) scanned.findViewById(R.id.auth_switch)).setChecked(true);
        scanned.findViewById(R.id.btn).performClick();
        Activity form = AppRun.follow(scanned);
        assertEquals("Sunil Das", text(form, R.id.met_full_name));
        // The name field is disabled, so a personnel form cannot be renamed.
        assertFalse(form.findViewById(R.id.met_full_name).isEnabled());
        sign(form);
        assertEquals("Welcome, Sunil Das! You are checked in at Koramangala.", text(submit(form, true).findViewById(R.id.tvMessage)));
    }

    @Test
    public void unknownCodeIsRefusedInADialog() {
        CodeDialogActivity code = openCode(AppRun.home());
        ((EditText) code.findViewById(R.id.otp_view)).setText("ZZ111");
        code.findViewById(R.id.btn).performClick();
        // The refusal arrives in a dialog after a request, so the test waits for its content view
        // before reading it.
        AppRun.waitFor(() -> latest() != null && latest().findViewById(R.id.tvDialogContent) != null);
        assertEquals("Invalid guest code.", text(latest().findViewById(R.id.tvDialogContent)));
    }

    @Test
    public void hubCodeOfAuthorisedPersonnelStillInsideChecksOutTheirVisitAndChecksInAgain() {
        AppRun.home();
        // Rewrites the guest of the first stored visit before MainActivity starts, so this
        // check-in meets a visit that is still open.
        TenantApi.put("visits.0.guest", "203");
        Activity main = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.check_in_view).performClick();
        Activity hub = AppRun.follow(main);
        hub.findViewById(R.id.have_code_view).performClick();
        Activity code = AppRun.follow(hub);
        ((EditText) code.findViewById(R.id.pin_guest_code)).setText("AUTH7");
        code.findViewById(R.id.authorized_personnel).performClick();
        Activity form = AppRun.follow(code);
        assertEquals(NewAlreadyVisitedActivity.class, form.getClass());
        sign(form);
        form.findViewById(R.id.btn_add).performClick();
        // After the declaration, a yes/no dialog offers to check out the open visit; Yes checks it
        // out and checks in again.
        latest().findViewById(R.id.tv_next).performClick();
        AppRun.waitFor(() -> latest().findViewById(R.id.tv_yes) != null);
        latest().findViewById(R.id.tv_yes).performClick();
        AppRun.waitFor(() -> latest().findViewById(R.id.tvMessage) != null);
        assertEquals("Welcome, Sunil Das! You are checked in at Koramangala.", text(latest().findViewById(R.id.tvMessage)));
    }

    private static CodeDialogActivity openCode(Activity home) {
        home.findViewById(R.id.check_in_layout).performClick();
        // Idling 500 ms lets the check-in dialog appear before its have-code button is looked up.
        AppRun.idle(java.time.Duration.ofMillis(500));
        latest().findViewById(R.id.have_code_btn).performClick();
        return (CodeDialogActivity) AppRun.follow(home);
    }
}
