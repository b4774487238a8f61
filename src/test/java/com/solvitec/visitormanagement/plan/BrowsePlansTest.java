/*
 * Robolectric tests for plan browsing: the home's browse card opens ViewPlansActivity, which lists
 * the enabled plans of the kiosk's current location, and a tapped row opens PlanDetailsActivity
 * with price, duration, capacity, included items and weekly timings. Before screens are reopened,
 * TenantApi.put changes the server's answers and LocationSessions changes the location; the tests
 * expect prices to follow the country code and a location with no enabled plans to show a message.
 * Lists are read row by row through texts, which scrolls to each row so it is bound before it is
 * read.
 */
package com.solvitec.visitormanagement.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.AppRun;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.session.LocationSessions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tenantapi.TenantApi;

@RunWith(RobolectricTestRunner.class)
public class BrowsePlansTest {

    @Test
    public void homeCardListsTheEnabledPlansHereAndOpensAPlansDetails() {
        Activity plans = openPlans();
        RecyclerView list = plans.findViewById(R.id.rv_plans);
        // The adapter is set only once the plans arrive, so its presence marks a loaded list.
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals("Plans @ Koramangala", text(plans, R.id.tv_title));
        // Night Owl is disabled and Open Day is at Indiranagar.
        assertEquals(List.of("Day Pass", "Meeting Room Slot", "Flexi Month", "Cabin Week"), texts(list, R.id.tv_plan_name));
        // Index 2 is Flexi Month; the price is formatted with a currency sign, grouping and two
        // decimals.
        assertEquals("₹4,999.00", texts(list, R.id.tv_plan_price).get(2));
        assertEquals("Duration: 30 Days", texts(list, R.id.tv_plan_duration).get(2));

        Activity details = open(list, 2);
        assertEquals(PlanDetailsActivity.class, details.getClass());
        // The details screen hides its progress bar once its data is shown.
        AppRun.waitFor(() -> details.findViewById(R.id.pb).getVisibility() == View.GONE);
        assertEquals("Flexi Month", text(details, R.id.tv_name));
        assertEquals("₹4,999.00", text(details, R.id.tv_price));
        assertEquals("10 Days out of 30 Days", text(details, R.id.tv_duration));
        assertEquals("Each unit seats total 1 number of people", text(details, R.id.tv_capacity));
        // A short idle lets the nested lists inside the rows lay out.
        AppRun.idle(Duration.ofMillis(300));
        RecyclerView parts = details.findViewById(R.id.recyclerView);
        // Row 1's nested list holds one entry, with two spaces before the bullet and credit count.
        assertEquals(List.of("Cafe - Valid for 30 days  \u2022 60 credits"),
                texts(parts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recyclerView), R.id.tv1));
        assertEquals(2, ((RecyclerView) parts.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        RecyclerView timings = details.findViewById(R.id.recyclerViewTimings);
        // Days run Monday to Sunday, so index 5 is Saturday and index 6 is Sunday.
        assertEquals(List.of("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"), texts(timings, R.id.tvDays));
        assertEquals("10:00 AM to 04:00 PM", texts(timings, R.id.tvTimings).get(5));
        assertEquals("Closed", texts(timings, R.id.tvTimings).get(6));
    }

    @Test
    public void pricesFollowTheSpacesCountryAndRoundTheClockDaysRead24Hours() {
        AppRun.home();
        // The country code changes the currency sign; the next list is expected to show dollars.
        TenantApi.put("features.country_code", "\"US\"");
        Activity plans = openPlansAt(AppRun.launch());
        RecyclerView list = plans.findViewById(R.id.rv_plans);
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("$399.00"), texts(list, R.id.tv_plan_price));

        Activity details = open(list, 0);
        AppRun.waitFor(() -> details.findViewById(R.id.pb).getVisibility() == View.GONE);
        assertEquals("$399.00", text(details, R.id.tv_price));
        // The unit stays plural even for a count of one.
        assertEquals("1 Days", text(details, R.id.tv_duration));
        AppRun.idle(Duration.ofMillis(300));
        RecyclerView timings = details.findViewById(R.id.recyclerViewTimings);
        assertEquals(7, texts(timings, R.id.tvTimings).size());
        // Every one of the seven days is expected to read "24 Hours".
        assertTrue(texts(timings, R.id.tvTimings).stream().allMatch("24 Hours"::equals));
    }

    @Test
    public void aLocationWithoutEnabledPlansSaysSo() {
        Activity home = AppRun.home();
        // With this plan disabled, the test expects nothing left to list at Indiranagar.
        TenantApi.put("plans.5.status", "\"disabled\"");
        Activity plans = openPlansAt(home);
        AppRun.waitFor(() -> plans.findViewById(R.id.pb_plans).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, plans.findViewById(R.id.tv_no_plans).getVisibility());
        assertEquals("There are no plans available at Indiranagar", text(plans, R.id.tv_no_plans));
        // When no plans are available, the adapter is never set.
        assertEquals(null, ((RecyclerView) plans.findViewById(R.id.rv_plans)).getAdapter());
    }

    /** The home screen's "browse plans" card, shown because the space is a co-working space. */
    private static Activity openPlans() {
        Activity home = AppRun.home();
        View card = home.findViewById(R.id.browse_plan_btn);
        // Checking visibility first makes a hidden card fail here instead of as a tap that starts
        // nothing.
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        Activity plans = AppRun.follow(home);
        assertEquals(ViewPlansActivity.class, plans.getClass());
        return plans;
    }

    /** As openPlans, from a home screen, with the kiosk moved to Indiranagar. */
    private static Activity openPlansAt(Activity home) {
        // The saved location changes before the tap, so the plans screen opened next reads the new
        // one.
        new LocationSessions(home).createLocationSession("2", "indiranagar", "Indiranagar", "true");
        home.findViewById(R.id.browse_plan_btn).performClick();
        return AppRun.follow(home);
    }

    private static Activity open(RecyclerView list, int position) {
        // Scrolling and idling make sure the row is bound; an unbound position would give a null
        // view holder.
        list.scrollToPosition(position);
        AppRun.idle(Duration.ofMillis(100));
        // The list's context is the plans screen, which follow needs in order to find the activity
        // the tap started.
        Activity screen = (Activity) list.getContext();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return AppRun.follow(screen);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of one view in every row of a list, scrolling through it. */
    private static List<String> texts(View view, int id) {
        RecyclerView list = (RecyclerView) view;
        List<String> texts = new ArrayList<>();
        // The loop stops at the adapter's count, so an empty list returns an empty result, while a
        // list with no adapter throws.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Each row gets a short idle after the scroll so its holder exists before its text is
            // read.
            AppRun.idle(Duration.ofMillis(50));
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
