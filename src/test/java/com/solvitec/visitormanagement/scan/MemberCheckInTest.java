package com.solvitec.visitormanagement.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Members checking in and out at the kiosk: by their QR code, or by name. */
@RunWith(RobolectricTestRunner.class)
public class MemberCheckInTest {

    @After
    public void noFrame() {
        System.clearProperty("codescanner.frame");
    }

    @Test
    public void memberQrChecksInWithAPhotoThenChecksOut() throws Exception {
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();

        scan(home, R.id.qr_layout, "{\"id\": 101}");
        tap(R.id.btn_capture);
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.title).startsWith("Welcome, Rohan Mehta!"));

        scan(home, R.id.chk_out_btn, "{\"id\": 101}");
        AppRun.waitFor(() -> dialogText(R.id.title).startsWith("Goodbye, Rohan Mehta!"));
    }

    @Test
    public void unknownMemberQrIsRefusedAndAGuestQrOpensTheCodeFlow() throws Exception {
        Activity home = AppRun.home();
        home.findViewById(R.id.member_btn).performClick();
        scan(home, R.id.qr_layout, "{\"id\": 999}");
        tap(R.id.tv_done);
        AppRun.waitFor(() -> dialogText(R.id.tvDialogContent).equals("No member with id 999 was found."));

        home.findViewById(R.id.guest_btn).performClick();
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
        Activity search = AppRun.start(shadowOf(home).getNextStartedActivity());

        ((MaterialEditText) search.findViewById(R.id.met_search)).setText("Ana");
        RecyclerView members = search.findViewById(R.id.rv_search);
        AppRun.waitFor(() -> members.getVisibility() == View.VISIBLE && count(members) == 1);
        tapRow(members, 0);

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
        AppRun.waitFor(() -> ((MemberSearchDialogActivity) search).getCheckOutModelList().size() == 1);
        ((MaterialEditText) search.findViewById(R.id.met_search)).setText("Kar");
        AppRun.waitFor(() -> count(guests) == 1);
        tapRow(guests, 0);
        assertEquals(GuestCheckOutActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    /** Shows the scanner a QR image of the payload and opens it with the given home card. */
    private static Activity scan(Activity home, int card, String payload) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File png = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", png);
        System.setProperty("codescanner.frame", png.getPath());
        home.findViewById(card).performClick();
        Activity scanner = AppRun.start(shadowOf(home).getNextStartedActivity());
        AppRun.idle(Duration.ofMillis(200));
        return scanner;
    }

    private static View inDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.findViewById(id);
    }

    private static void tap(int id) {
        inDialog(id).performClick();
        AppRun.idle(Duration.ofMillis(200));
    }

    private static String dialogText(int id) {
        TextView text = (TextView) inDialog(id);
        return text == null ? "" : text.getText().toString();
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static void tapRow(RecyclerView list, int position) {
        AppRun.row(list, position).performClick();
        AppRun.idle(Duration.ofMillis(200));
    }
}
