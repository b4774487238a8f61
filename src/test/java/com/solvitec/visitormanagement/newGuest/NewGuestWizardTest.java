/*
 * Robolectric tests that drive the new-guest wizard (NewGuestFormActivity) from start to finish.
 * Each test moves through the ViewPager pages by clicking views, setting EditText text,
 * dispatching touch events and answering dialogs. It then checks what was submitted (through
 * AppRun.guest and AppRun.visit), what was queued in the local database, or which toast and dialog
 * state resulted. Static helpers carry the shared steps in the order the wizard asks for them:
 * page() to reach a page's view, next() to press a page button past its tap guard, sign(), photo()
 * or photoAndDocument(), covid(), and then welcome(). Tenant settings go through TenantApi.put
 * before the launching activity is created. The class's one field keeps the default ProxySelector,
 * which is put back after each test.
 */
package com.solvitec.visitormanagement.newGuest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.Signature.SignatureView;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersModel;
import com.solvitec.visitormanagement.checkin.CheckInActivity;
import com.solvitec.visitormanagement.database.AddGuestModel;
import com.solvitec.visitormanagement.database.AppDatabase;
import com.solvitec.visitormanagement.session.AppUrlSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.content.Intent;

import com.solvitec.visitormanagement.NDABottomSheetFragment;
import com.solvitec.visitormanagement.newAlreadyVisited.NewAlreadyVisitedActivity;
import com.solvitec.visitormanagement.newAlreadyVisited.ReturningGuestTest;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import tenantapi.TenantApi;

/**
 * Runs under Robolectric, so dialogs, toasts and the ConnectivityManager are framework shadows,
 * inspected through ShadowDialog, ShadowToast and shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGuestWizardTest {

    /**
     * Captured once when the class loads, before any test can replace the JVM-wide default
     * selector, so online() always has the original to restore.
     */
    private static final ProxySelector PROXIES = ProxySelector.getDefault();

    /**
     * Runs after every test and is also called in the middle of
     * aGuestWhoseNetworkFailsIsToldAndNotLeftWaiting between scenarios, so any selector installed
     * during one scenario does not carry into the next scenario or test.
     */
    @After
    public void online() {
        ProxySelector.setDefault(PROXIES);
    }

    /**
     * Full path with NDA signing and mobile verification on: details with a verified number and a
     * searched host, a plan and a booking duration from bottom sheets, then signature, photo, ID
     * proof and agreement on the declaration. The test expects the first plan row to be sent as
     * plan 51, the third duration row (index 2) as period_multiples "3", the host as invited_by
     * 101, and nationality INDIAN, since the other-nationality option is not picked.
     */
    @Test
    public void newGuestWithNdaVerifiesTheMobileSignsAndIsCheckedIn() {
        FragmentActivity form = openWizard(AppRun.home());
        View first = page(form, FirstFragment.class);
        details(first, "Meera Nair", "meera@example.org", "9811122233");
        verifyMobile(first, "9811122233");
        pickHost(first, "Rohan");
        first.findViewById(R.id.tv_choose_plan).performClick();
        AppRun.row(sheetList(R.id.recyclerView), 0).performClick();
        first.findViewById(R.id.booking_duration_linear_layout).performClick();
        AppRun.row(sheetList(R.id.rv_booking_duration), 2).performClick();
        next(first);
        // With the NDA on, Next on the details page passes over index 1 and lands on the NDA at
        // index 2.
        assertEquals(2, pager(form).getCurrentItem());

        View nda = page(form, NdaFragment.class);
        // Signing waits until the PDF view reports enabled, the state this test takes as the
        // agreement being ready.
        AppRun.waitFor(() -> nda.findViewById(R.id.pdfView).isEnabled());
        sign(nda);
        next(nda);
        photoAndDocument(form, "Aadhaar 1234");
        covid(true);
        assertTrue(welcome().startsWith("Welcome, Meera Nair!"));

        JsonObject guest = AppRun.guest("Meera Nair");
        assertEquals("9811122233", guest.get("mobile").getAsString());
        assertTrue(guest.get("photo").getAsString().contains("uploads/"));
        assertTrue(guest.get("id_proof").getAsString().contains("uploads/"));
        assertEquals("Aadhaar 1234", guest.get("id_proof_desc").getAsString());
        JsonObject visit = AppRun.visit(guest);
        assertEquals(101, visit.get("invited_by").getAsInt());
        assertEquals(51, visit.get("plan").getAsInt());
        assertEquals("1", visit.get("units_required").getAsString());
        assertEquals("3", visit.get("period_multiples").getAsString());
        assertEquals("true", visit.get("covid_free").getAsString());
        assertEquals("INDIAN", visit.get("nationality").getAsString());
        assertTrue(visit.has("nda_sign"));
        assertTrue(visit.get("nda").getAsString().length() > 0);
        // The welcome dialog's okay button is expected to lead back to NewHomeActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
        assertEquals(NewHomeActivity.class, AppRun.follow(form).getClass());
    }

    /**
     * With NDA signing and SMS verification off, the wizard starts on AddGuestFragment: event at
     * index 0, plan at 1, details at 2, photo at 3, documents at 4. The flags are put after
     * AppRun.home() and before AppRun.launch(), the activity the wizard is opened from. No
     * ID-proof photo is taken, and no declaration is answered before the welcome is awaited.
     */
    @Test
    public void newGuestWithNdaOffChoosesAPlanAndIsCheckedIn() {
        AppRun.home();
        TenantApi.put("features.nda_sign_enabled", "false");
        TenantApi.put("features.sms_int_enabled", "false");
        FragmentActivity form = openWizard(AppRun.launch());
        View addGuest = page(form, AddGuestFragment.class);
        addGuest.findViewById(R.id.here_for_event_layout).performClick();
        // Row index 1 of the events sheet is expected to be the named workshop and to be sent as
        // event 62.
        AppRun.row(sheetList(R.id.recyclerView), 1).performClick();
        assertEquals("Design Sprint Workshop", ((TextView) addGuest.findViewById(R.id.tv_event_name)).getText().toString());
        addGuest.findViewById(R.id.next_button).performClick();
        // The AddGuest and Plans pages are advanced with their own next_button clicks rather than
        // through next(), so only a 300 ms idle follows each click.
        AppRun.idle(Duration.ofMillis(300));
        assertEquals(1, pager(form).getCurrentItem());

        View plans = page(form, PlansFragment.class);
        plans.findViewById(R.id.choose_plan_relative_layout).performClick();
        RecyclerView planList = sheetList(R.id.recyclerView);
        AppRun.row(planList, 0).performClick();
        plans.findViewById(R.id.next_button).performClick();
        AppRun.idle(Duration.ofMillis(300));
        assertEquals(2, pager(form).getCurrentItem());

        View first = page(form, FirstFragment.class);
        details(first, "Kabir Das", "kabir@example.org", "9822233344");
        next(first);
        assertEquals(3, pager(form).getCurrentItem());
        photoAndDocument(form, "Passport shown at the desk", false);
        assertTrue(welcome().startsWith("Welcome, Kabir Das!"));

        JsonObject guest = AppRun.guest("Kabir Das");
        assertEquals("Passport shown at the desk", guest.get("id_proof_desc").getAsString());
        JsonObject visit = AppRun.visit(guest);
        assertEquals(51, visit.get("plan").getAsInt());
        assertEquals("1", visit.get("units_required").getAsString());
        // No signature is sent when NDA signing is off.
        assertTrue(!visit.has("nda_sign"));
        assertEquals(62, visit.get("event").getAsInt());
    }

    /**
     * Picking tv_others before Next sends the details page to PassportVisaFragment at index 1,
     * ahead of the NDA at index 2.
     */
    @Test
    public void foreignGuestInABhawanSpaceSendsPassportAndVisaDetails() {
        FragmentActivity form = bhawanWizard();
        View first = page(form, FirstFragment.class);
        first.findViewById(R.id.tv_others).performClick();
        details(first, "Lena Vogel", "lena@example.de", "9833344455");
        next(first);
        assertEquals(1, pager(form).getCurrentItem());

        View passport = page(form, PassportVisaFragment.class);
        type(passport, R.id.met_passport_number, "C01X00T47");
        type(passport, R.id.met_visa_number, "VN778899");
        type(passport, R.id.met_nationality, "GERMAN");
        type(passport, R.id.met_designation, "Engineer");
        type(passport, R.id.met_arrived_from, "Berlin");
        passport.findViewById(R.id.date_of_arrival_layout).performClick();
        DatePickerDialog arrival = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 11 is December. The page shows the month by
        // name, and the request carries it as 12 in the year-month-day date_of_arrival.
        arrival.updateDate(2026, 11, 10);
        arrival.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(Duration.ofMillis(100));
        assertEquals("December 10, 2026", ((TextView) passport.findViewById(R.id.tv_date_of_arrival)).getText().toString());
        next(passport);
        assertEquals(2, pager(form).getCurrentItem());
        View nda = page(form, NdaFragment.class);
        sign(nda);
        next(nda);
        // The ID-proof details are left empty; the assertions below cover only the passport, visa
        // and Bhawan fields.
        photoAndDocument(form, "");
        covid(true);
        assertTrue(welcome().startsWith("Welcome, Lena Vogel!"));

        JsonObject visit = AppRun.visit(AppRun.guest("Lena Vogel"));
        assertEquals("C01X00T47", visit.get("passport_num").getAsString());
        assertEquals("VN778899", visit.get("visa_num").getAsString());
        assertEquals("GERMAN", visit.get("nationality").getAsString());
        assertEquals("Engineer", visit.get("designation").getAsString());
        assertEquals("Berlin", visit.get("arrived_from").getAsString());
        assertEquals("true", visit.get("is_bhawan_guest").getAsString());
        assertEquals("2026-12-10", visit.get("date_of_arrival").getAsString());
    }

    /**
     * Three documents are captured and added, then the third (row index 2) is removed through its
     * confirmation prompt. The server is expected to store the remaining two in the order they
     * were added, each with an uploaded file.
     */
    @Test
    public void bhawanGuestAddsTwoDocumentsAndRemovesOne() {
        FragmentActivity form = bhawanWizard();
        View first = page(form, FirstFragment.class);
        details(first, "Arjun Mehta", "arjun@example.org", "9877788899");
        next(first);
        View nda = page(form, NdaFragment.class);
        sign(nda);
        next(nda);
        View documents = photo(form);
        // In a Bhawan space the documents page shows multi_doc_layout, where each capture plus its
        // typed details becomes one row through btn_add_documents.
        assertEquals(View.VISIBLE, documents.findViewById(R.id.multi_doc_layout).getVisibility());
        for (String details : new String[]{"Aadhaar 1111", "PAN ABCDE1234F", "Voter ID XYZ"}) {
            documents.findViewById(R.id.btn_capture).performClick();
            AppRun.idle(Duration.ofMillis(200));
            type(documents, R.id.met_document_details, details);
            documents.findViewById(R.id.btn_add_documents).performClick();
        }
        RecyclerView added = documents.findViewById(R.id.rv_documents);
        assertEquals(3, added.getAdapter().getItemCount());
        // Clicking a row opens the removal prompt, and tv_yes confirms it, so the adapter goes
        // from 3 rows to 2.
        AppRun.row(added, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertEquals(2, added.getAdapter().getItemCount());
        next(documents);
        covid(true);
        assertTrue(welcome().startsWith("Welcome, Arjun Mehta!"));

        JsonArray stored = AppRun.guest("Arjun Mehta").getAsJsonArray("documents");
        assertEquals(2, stored.size());
        assertEquals("Aadhaar 1111", stored.get(0).getAsJsonObject().get("id_proof_desc").getAsString());
        assertEquals("PAN ABCDE1234F", stored.get(1).getAsJsonObject().get("id_proof_desc").getAsString());
        assertTrue(stored.get(1).getAsJsonObject().get("id_proof").getAsString().contains("uploads/"));
    }

    /**
     * Opens the form from CheckInActivity's new_View card instead of openWizard, then cuts the
     * network on the form's own ConnectivityManager before any page submits.
     */
    @Test
    public void offlineGuestGoesIntoTheLocalQueue() {
        Activity home = AppRun.home();
        Activity hub = AppRun.start(new Intent(home, CheckInActivity.class));
        hub.findViewById(R.id.new_View).performClick();
        FragmentActivity form = (FragmentActivity) AppRun.follow(hub);
        ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the form see itself as offline, so the check-in is expected
        // to be kept in the local database and not posted.
        shadowOf(cm).setActiveNetworkInfo(null);
        View first = page(form, FirstFragment.class);
        details(first, "Ravi Kumar", "ravi@example.org", "9844455566");
        type(first, R.id.met_company_name, "Kumar Traders");
        next(first);
        View nda = page(form, NdaFragment.class);
        sign(nda);
        next(nda);
        photoAndDocument(form, "PAN ABCDE1234F");
        // Offline, the welcome is a plain thanks rather than the guest's name, and no declaration
        // dialog is answered first.
        assertTrue(welcome().startsWith("Thank you for checking in."));

        List<AddGuestModel> queue = AppDatabase.getInstance(form).myDao().getAddedGuest();
        // The last element of getAddedGuest() is taken as this guest, because it is the most
        // recently queued.
        AddGuestModel queued = queue.get(queue.size() - 1);
        assertEquals("Ravi Kumar", queued.getName());
        assertEquals("Kumar Traders", queued.getCompanyName());
        assertEquals("PAN ABCDE1234F", queued.getDocDescription());
        assertNotNull(queued.getUserImagePath());
        // The guest must not exist on the server under this name.
        assertTrue(AppRun.guestNamed("Ravi Kumar") == null);
    }

    /**
     * Each invalid field puts an error on its own EditText and leaves the pager at 0. Once the
     * details pass, pressing Next on an unsigned NDA raises a toast and the pager stays at 2.
     */
    @Test
    public void detailsPageAndNdaPageRefuseWhatIsMissingOrWrong() {
        AppRun.home();
        TenantApi.put("features.sms_int_enabled", "false");
        FragmentActivity form = openWizard(AppRun.launch());
        View first = page(form, FirstFragment.class);
        details(first, "", "asha@example.org", "9855566677");
        next(first);
        assertEquals("Name cannot be empty!", error(first, R.id.met_name));
        details(first, "Asha", "", "9855566677");
        next(first);
        assertEquals("Email cannot be empty!", error(first, R.id.met_email));
        details(first, "Asha", "asha@example", "9855566677");
        next(first);
        assertEquals("Please enter a valid email!", error(first, R.id.met_email));
        assertEquals(0, pager(form).getCurrentItem());

        details(first, "Asha", "asha@example.org", "9855566677");
        next(first);
        View nda = page(form, NdaFragment.class);
        // Next is pressed without sign(), so the pad holds no stroke.
        next(nda);
        assertEquals("Please agree to terms and conditions before proceeding.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager(form).getCurrentItem());
    }

    /**
     * Under is_office, a missing host blocks the details page with an error on tv_host_message,
     * even with the email left empty. After a host is picked, the same page moves on to the NDA at
     * index 2.
     */
    @Test
    public void officeSpaceNeedsAHost() {
        AppRun.home();
        TenantApi.put("features.is_office", "true");
        TenantApi.put("features.sms_int_enabled", "false");
        FragmentActivity form = openWizard(AppRun.launch());
        View first = page(form, FirstFragment.class);
        details(first, "Nikhil Rao", "", "9866677788");
        type(first, R.id.met_company_name, "Rao & Sons");
        type(first, R.id.tv_purpose_spinner, "Official");
        next(first);
        assertEquals("Please select the host", error(first, R.id.tv_host_message));
        assertEquals(0, pager(form).getCurrentItem());
        pickHost(first, "Ananya");
        next(first);
        assertEquals(2, pager(form).getCurrentItem());
    }

    /**
     * Opens NewAlreadyVisitedActivity as the member search does and taps the sign-NDA message.
     * This should show NDABottomSheetFragment and write the location's NDA into the cache
     * directory under a pdf- name prefix.
     */
    @Test
    public void ndaSheetDownloadsTheLocationsNda() throws Exception {
        Activity home = AppRun.home();
        FragmentActivity form = (FragmentActivity) AppRun.start(new Intent(home, NewAlreadyVisitedActivity.class)
                .putExtra("SOURCE", "MEMBER_SEARCH"));
        form.findViewById(R.id.tv_sign_nda_mssg).performClick();
        AppRun.idle(Duration.ofMillis(300));
        assertTrue(form.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NDABottomSheetFragment));
        File cache = form.getCacheDir();
        // Waits for a pdf- file longer than 4 bytes, so it holds at least the 5 bytes that the
        // header read below needs.
        AppRun.waitFor(() -> cache.listFiles((d, n) -> n.startsWith("pdf-")).length > 0
                && cache.listFiles((d, n) -> n.startsWith("pdf-"))[0].length() > 4);
        File pdf = cache.listFiles((d, n) -> n.startsWith("pdf-"))[0];
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(pdf)) {
            // A single read must return all 5 bytes, and they must be the ASCII %PDF- signature
            // that begins a PDF file.
            assertEquals(5, in.read(head));
        }
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
    }

    /**
     * Verification is tied to the exact number. After 9800011122 is verified, editing it to
     * 9800011199 brings back the verify toast, and the pager stays at 0.
     */
    @Test
    public void aMobileChangedAfterItsVerificationMustBeVerifiedAgain() {
        FragmentActivity form = openWizard(AppRun.home());
        View first = page(form, FirstFragment.class);
        details(first, "Tara Sen", "tara@example.org", "9800011122");
        verifyMobile(first, "9800011122");
        type(first, R.id.met_number, "9800011199");
        next(first);
        assertEquals("Please verify number before proceeding", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager(form).getCurrentItem());
    }

    /**
     * Host and visit time are chosen on the AddGuest page, then the wizard goes forward to the
     * details page and back to index 0, and the chosen time must survive the round trip. Going
     * forward again, the visit should carry the host as invited_by 101 and a start that contains
     * T09:05.
     */
    @Test
    public void ndaOffOfficeVisitKeepsTheHostAndTimeOfTheFirstPage() {
        AppRun.home();
        TenantApi.put("features.nda_sign_enabled", "false");
        TenantApi.put("features.sms_int_enabled", "false");
        TenantApi.put("features.is_office", "true");
        TenantApi.put("members.2.email", "null");
        FragmentActivity form = openWizard(AppRun.launch());
        View addGuest = page(form, AddGuestFragment.class);
        AppRun.waitFor(() -> ((RecyclerView) addGuest.findViewById(R.id.recyclerView)).getAdapter() != null);
        addGuest.findViewById(R.id.here_to_meet).performClick();
        type(addGuest, R.id.met_search, "Rohan");
        AppRun.row(addGuest.findViewById(R.id.recyclerView), 0).performClick();
        addGuest.findViewById(R.id.time_visit_linear_layout).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime(9, 5) uses the 24-hour hour, so the page shows 09:05 AM and the visit's start
        // carries T09:05.
        time.updateTime(9, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        addGuest.findViewById(R.id.next_button).performClick();
        AppRun.idle(Duration.ofMillis(300));
        // Next on Plans is pressed with no plan chosen, and the test expects it to move on to the
        // details page anyway.
        page(form, PlansFragment.class).findViewById(R.id.next_button).performClick();
        View first = page(form, FirstFragment.class);
        // Going back from details uses round_back, and going back from Plans uses prev_button.
        // Both go through next(), so each tap falls outside the guard window.
        next(first, R.id.round_back);
        next(page(form, PlansFragment.class), R.id.prev_button);
        assertEquals(0, pager(form).getCurrentItem());
        assertEquals("09:05 AM", ((TextView) page(form, AddGuestFragment.class).findViewById(R.id.tv_selected_time)).getText().toString());
        page(form, AddGuestFragment.class).findViewById(R.id.next_button).performClick();
        AppRun.idle(Duration.ofMillis(300));
        page(form, PlansFragment.class).findViewById(R.id.next_button).performClick();

        first = page(form, FirstFragment.class);
        details(first, "Nikhil Rao", "nikhil@example.org", "9866677788");
        type(first, R.id.met_company_name, "Rao & Sons");
        type(first, R.id.tv_purpose_spinner, "Official");
        next(first);
        assertEquals(3, pager(form).getCurrentItem());
        photoAndDocument(form, "Company ID", false);
        assertTrue(welcome().startsWith("Welcome, Nikhil Rao!"));
        JsonObject visit = AppRun.visit(AppRun.guest("Nikhil Rao"));
        assertEquals(101, visit.get("invited_by").getAsInt());
        assertTrue(visit.get("start").getAsString(), visit.get("start").getAsString().contains("T09:05"));
    }

    /**
     * Pauses the form and resumes it by reflection with no onStop in between. The test then checks
     * that the event sheet still delivers its choice to the details page and that Next still
     * advances to index 2.
     */
    @Test
    public void aFormPausedWithoutStoppingStillTakesTheEventAndMovesOn() {
        AppRun.home();
        TenantApi.put("features.sms_int_enabled", "false");
        FragmentActivity form = openWizard(AppRun.launch());
        View first = page(form, FirstFragment.class);
        new Instrumentation().callActivityOnPause(form);
        // The two ClassParameter entries must match performResume's boolean and String parameters,
        // or the reflective lookup fails.
        ReflectionHelpers.callInstanceMethod(Activity.class, form, "performResume",
                ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "resume()"));
        first.findViewById(R.id.event_layout).performClick();
        AppRun.row(sheetList(R.id.recyclerView), 1).performClick();
        AppRun.idle(Duration.ofMillis(100));
        assertEquals("Design Sprint Workshop", ((TextView) first.findViewById(R.id.tv_event_name)).getText().toString());
        details(first, "Ira Das", "ira@example.org", "9877700011");
        next(first);
        assertEquals(2, pager(form).getCurrentItem());
    }

    /**
     * The location's NDA url is replaced before launch. The only check is that the NDA page's PDF
     * view becomes enabled, because that wait is the last step of the test.
     */
    @Test
    public void anNdaWithoutAFileShowsTheBundledAgreementReadyToRead() {
        AppRun.home();
        TenantApi.put("features.sms_int_enabled", "false");
        TenantApi.put("locations.0.nda.url", "\"\"");
        FragmentActivity form = openWizard(AppRun.launch());
        View first = page(form, FirstFragment.class);
        details(first, "Omar Khan", "omar@example.org", "9811100022");
        next(first);
        View nda = page(form, NdaFragment.class);
        AppRun.waitFor(() -> nda.findViewById(R.id.pdfView).isEnabled());
    }

    /**
     * Returning Bhawan guest built from the returning() model. The details page is passed without
     * typing, so it must accept the model's details, and both added documents must reach the
     * server in the order they were added.
     */
    @Test
    public void returningBhawanGuestSendsEveryDocument() {
        AppRun.home();
        TenantApi.put("tenant.is_bhawan", "true");
        // Marks the app-URL session as set up, as bhawanWizard does, before the launch that opens
        // the form.
        new AppUrlSession(RuntimeEnvironment.getApplication()).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", true);
        TenantApi.put("features.sms_int_enabled", "false");
        FragmentActivity form = returning(AppRun.launch());
        next(page(form, FirstFragment.class));
        View nda = page(form, NdaFragment.class);
        sign(nda);
        next(nda);
        View documents = photo(form);
        for (String details : new String[]{"Aadhaar 2222", "PAN FGHIJ5678K"}) {
            documents.findViewById(R.id.btn_capture).performClick();
            AppRun.idle(Duration.ofMillis(200));
            type(documents, R.id.met_document_details, details);
            documents.findViewById(R.id.btn_add_documents).performClick();
        }
        next(documents);
        covid(true);
        assertTrue(welcome().startsWith("Welcome, Priya Nair!"));
        JsonArray stored = AppRun.guest("Priya Nair").getAsJsonArray("documents");
        assertEquals(2, stored.size());
        assertEquals("Aadhaar 2222", stored.get(0).getAsJsonObject().get("id_proof_desc").getAsString());
        assertEquals("PAN FGHIJ5678K", stored.get(1).getAsJsonObject().get("id_proof_desc").getAsString());
    }

    /**
     * Three failing submissions. A session holding an old key gets the Invalid token. toast with
     * no dialog left showing. With a valid key, a 502 on the guests call gives the failure toast
     * for a returning guest and then for a new guest. In every case progressDialog must be closed.
     */
    @Test
    public void returningGuestRefusedByTheServerIsToldAndNotLeftWaiting() {
        AppRun.home();
        TenantApi.put("features.sms_int_enabled", "false");
        Activity home = AppRun.launch();
        new UserSessions(home).createLoginSession("asha-rao", "Asha Rao", "7", "an-old-key", "manager@greenpark.example");
        FragmentActivity form = returning(home);
        throughThePages(form);
        covid(true);
        AppRun.waitFor(() -> "Invalid token.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        new UserSessions(home).createLoginSession("asha-rao", "Asha Rao", "7", AppRun.KEY, "manager@greenpark.example");
        // The 502 in this setting is the code the test expects to see in the toast text below.
        TenantApi.put("html_replies", "{\"v1:guests\": 502}");
        form = returning(home);
        throughThePages(form);
        covid(true);
        AppRun.waitFor(() -> "Check-in failed (error 502).".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!progress(form).isShowing());

        // The previous toast already reads the 502 message, so without this reset the wait below
        // could pass before the new guest has submitted.
        ShadowToast.reset();
        FragmentActivity fresh = openWizard(home);
        details(page(fresh, FirstFragment.class), "Ravi Kumar", "ravi@example.org", "9844455566");
        throughThePages(fresh);
        covid(true);
        AppRun.waitFor(() -> "Check-in failed (error 502).".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!progress(fresh).isShowing());
    }

    /**
     * Three offline cases, each expected to show the offline toast and close progressDialog. In
     * the first, a returning guest goes offline after the declaration, just before confirming the
     * tv_yes prompt. In the second, a returning guest goes offline before the declaration. The
     * third is the same as the second for a new guest.
     */
    @Test
    public void aGuestWhoseNetworkFailsIsToldAndNotLeftWaiting() {
        AppRun.home();
        TenantApi.put("features.sms_int_enabled", "false");
        Activity home = AppRun.launch();
        FragmentActivity form = returning(home, "{\"id\": \"202\", \"slug\": \"karan-shah-202\", \"name\": \"Karan Shah\","
                + " \"email\": \"karan.shah@mail.example\", \"mobile\": \"9845000002\"}");
        throughThePages(form);
        covid(true);
        // Goes offline only once the tv_yes prompt that follows the declaration exists, so the
        // failure hits the confirmed submission.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
        ReturningGuestTest.offline();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        AppRun.waitFor(() -> "The internet connection appears to be offline.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!progress(form).isShowing());

        // Restores the proxy selector and clears toasts, so the next scenario starts online and
        // cannot match the earlier offline toast.
        online();
        ShadowToast.reset();
        FragmentActivity other = returning(home);
        throughThePages(other);
        ReturningGuestTest.offline();
        covid(true);
        AppRun.waitFor(() -> "The internet connection appears to be offline.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!progress(other).isShowing());

        online();
        ShadowToast.reset();
        FragmentActivity fresh = openWizard(home);
        details(page(fresh, FirstFragment.class), "Ravi Kumar", "ravi@example.org", "9844455566");
        throughThePages(fresh);
        ReturningGuestTest.offline();
        covid(true);
        AppRun.waitFor(() -> "The internet connection appears to be offline.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!progress(fresh).isShowing());
    }

    /** From the details page through the NDA (signed), photo and document pages to the declaration. */
    private static void throughThePages(FragmentActivity form) {
        // Types nothing on the details page. Callers fill it in beforehand or rely on a returning
        // guest's model.
        next(page(form, FirstFragment.class));
        View nda = page(form, NdaFragment.class);
        sign(nda);
        next(nda);
        // Leaves the ID-proof details empty but captures a document photo. The declaration dialog
        // is left for the caller's covid().
        photoAndDocument(form, "");
    }

    /**
     * Reads the activity's private progressDialog field by reflection, so renaming that field
     * breaks these tests at run time, not at compile time.
     */
    private static Dialog progress(Activity form) {
        return ReflectionHelpers.getField(form, "progressDialog");
    }

    /** The wizard for Priya Nair as a returning guest, as the search by name opens it. */
    private static FragmentActivity returning(Activity home) {
        return returning(home, "{\"id\": \"204\", \"slug\": \"priya-nair-204\", \"name\": \"Priya Nair\","
                + " \"email\": \"priya.nair@mail.example\", \"mobile\": \"9845000004\"}");
    }

    /**
     * Gson turns the JSON into AlreadyCheckedInMembersModel.Guest, which is passed under MODEL
     * inside the BUNDLE extra, with SOURCE set to ALREADY_CHECKED_IN_MEMBERS. putSerializable
     * compiles only because Guest is Serializable.
     */
    private static FragmentActivity returning(Activity home, String guest) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("MODEL", new Gson().fromJson(guest, AlreadyCheckedInMembersModel.Guest.class));
        return (FragmentActivity) AppRun.start(new Intent(home, NewGuestFormActivity.class)
                .putExtra("SOURCE", "ALREADY_CHECKED_IN_MEMBERS").putExtra("BUNDLE", bundle));
    }

    /** Guest mode on the home screen, the check-in card, then the sheet's new-guest card. */
    private static FragmentActivity openWizard(Activity home) {
        // After the two taps, a 300 ms idle lets the sheet's fragment create its view before the
        // search below.
        home.findViewById(R.id.guest_btn).performClick();
        home.findViewById(R.id.check_in_layout).performClick();
        AppRun.idle(Duration.ofMillis(300));
        View sheet = null;
        // The sheet is recognised by having both evacuation_btn and have_code_btn. If several
        // fragments match, the last one found is used.
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.evacuation_btn) != null && f.getView().findViewById(R.id.have_code_btn) != null) {
                sheet = f.getView();
            }
        }
        // The test expects evacuation_btn on this sheet to open NewGuestFormActivity, as the
        // assertion below checks.
        sheet.findViewById(R.id.evacuation_btn).performClick();
        Activity form = AppRun.follow(home);
        assertEquals(NewGuestFormActivity.class, form.getClass());
        return (FragmentActivity) form;
    }

    /** The wizard of a set-up kiosk in a Bhawan space, with mobile verification off. */
    private static FragmentActivity bhawanWizard() {
        AppRun.home();
        // The flags are set after home() and before launch(), together with the same app-URL
        // session setup used by the returning Bhawan test.
        TenantApi.put("tenant.is_bhawan", "true");
        new AppUrlSession(RuntimeEnvironment.getApplication()).createdAppUrlSession(true, "greenpark", "Green Park Workspaces", true);
        TenantApi.put("features.sms_int_enabled", "false");
        return openWizard(AppRun.launch());
    }

    private static ViewPager pager(Activity form) {
        return form.findViewById(R.id.pager);
    }

    /**
     * Idles 300 ms, then returns the view of the first fragment of the requested class. Pages the
     * pager still holds are found again after going back. If no page matches, the test fails with
     * an AssertionError naming the class.
     */
    private static View page(FragmentActivity form, Class<? extends Fragment> type) {
        AppRun.idle(Duration.ofMillis(300));
        for (Fragment f : form.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Each field's text is replaced, so an empty string clears that field before validation runs.
     */
    private static void details(View first, String name, String email, String mobile) {
        type(first, R.id.met_name, name);
        type(first, R.id.met_email, email);
        type(first, R.id.met_number, mobile);
    }

    /**
     * Casts to EditText, so the id must belong to an EditText or one of its subclasses.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error set; otherwise returns the error text as a String.
     */
    private static String error(View page, int id) {
        CharSequence error = ((TextView) page.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Next on a page, past its one-second guard against double taps. */
    private static void next(View page) {
        // round_next is the forward button on the wizard's own pages.
        next(page, R.id.round_next);
    }

    /**
     * Idles 1100 ms first, 100 ms beyond the one-second guard, then clicks and idles 300 ms so the
     * pager can settle. Back buttons pass their own id.
     */
    private static void next(View page, int button) {
        AppRun.idle(Duration.ofMillis(1100));
        page.findViewById(button).performClick();
        AppRun.idle(Duration.ofMillis(300));
    }

    /**
     * Starts verification and waits for the OTP dialog's proceed button. It then enters whatever
     * TenantApi.lastOtp returns for the number, proceeds, and waits until tv_verify_otp reads
     * Verified.
     */
    private static void verifyMobile(View first, String mobile) {
        first.findViewById(R.id.btn_verify).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvProceed) != null);
        Dialog otp = ShadowDialog.getLatestDialog();
        ((EditText) otp.findViewById(R.id.edit_text)).setText(TenantApi.lastOtp(mobile));
        otp.findViewById(R.id.tvProceed).performClick();
        AppRun.waitFor(() -> "Verified".contentEquals(((TextView) first.findViewById(R.id.tv_verify_otp)).getText()));
    }

    /**
     * Opens the host search dialog, types the term and takes the first result once the list has
     * rows. A 100 ms idle then lets the choice reach the page.
     */
    private static void pickHost(View first, String term) {
        first.findViewById(R.id.host_layout).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.met_search)).setText(term);
        RecyclerView list = search.findViewById(R.id.rv_member_search);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        AppRun.row(list, 0).performClick();
        AppRun.idle(Duration.ofMillis(100));
    }

    /** The list of the bottom sheet that the page opened, once its rows have arrived. */
    private static RecyclerView sheetList(int id) {
        // Idles 300 ms so the sheet's dialog is already the latest one when it is looked up.
        AppRun.idle(Duration.ofMillis(300));
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(id);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** A stroke drawn across the NDA page's signature pad. */
    private static void sign(View nda) {
        // Takes the last SignatureView among frameLayout's direct children.
        ViewGroup pad = nda.findViewById(R.id.frameLayout);
        SignatureView signature = null;
        for (int i = 0; i < pad.getChildCount(); i++) {
            if (pad.getChildAt(i) instanceof SignatureView) {
                signature = (SignatureView) pad.getChildAt(i);
            }
        }
        // One gesture sharing the down time t: down at (10,40), moves at t+50 and t+100, and up at
        // (160,30) at t+150, giving a stroke 150 px wide.
        long t = SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 20, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 120, 50, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 160, 30, 0));
    }

    /** Takes the guest photo, then the ID proof with its details, and finishes the wizard. */
    private static void photoAndDocument(FragmentActivity form, String docDetails) {
        photoAndDocument(form, docDetails, true);
    }

    /**
     * With docPhoto false, the ID-proof capture is skipped, but the details are still typed and
     * Next is still pressed.
     */
    private static void photoAndDocument(FragmentActivity form, String docDetails, boolean docPhoto) {
        View documents = photo(form);
        if (docPhoto) {
            documents.findViewById(R.id.btn_capture).performClick();
            AppRun.idle(Duration.ofMillis(200));
        }
        type(documents, R.id.met_document_details, docDetails);
        next(documents);
    }

    /** Takes the guest photo and moves on; returns the documents page. */
    private static View photo(FragmentActivity form) {
        // Each capture here is followed by a 200 ms idle before the next step, matching the
        // document captures.
        View photo = page(form, UserPhotoFragment.class);
        photo.findViewById(R.id.btn_capture).performClick();
        AppRun.idle(Duration.ofMillis(200));
        next(photo);
        View documents = page(form, DocumentsFragment.class);
        // Whichever earlier pages ran (NDA, passport then NDA, or event then plan), the photo page
        // is index 3 and the documents page is index 4.
        assertEquals(4, pager(form).getCurrentItem());
        return documents;
    }

    /**
     * Answers the declaration dialog, which must be the latest dialog at the time of the call, by
     * checking agree or disagree and pressing tv_next. Every call in this class passes true.
     */
    private static void covid(boolean agree) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(agree ? R.id.radioButtonAgree : R.id.radioButtonDisagree)).setChecked(true);
        dialog.findViewById(R.id.tv_next).performClick();
    }

    /** The text of the welcome dialog once it shows. */
    private static String welcome() {
        // Both the dialog and its tv_welcome_user view must exist before the text is read, because
        // an earlier dialog may still be the latest one.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_welcome_user) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_welcome_user)).getText().toString();
    }
}
