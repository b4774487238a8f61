/*
 * Shows the same duration list as BookingDurationBottomFrag, but delivers the choice over the
 * default EventBus instead of through a target fragment. onViewCreated reads the "DATA_MODEL" list
 * from the arguments and wires a PlanDurationAdapter whose tap callback reaches sendBackResult.
 * That method stamps the adapter's bundle with SOURCE "BOOKING_NEW" and the selected period under
 * "MODEL_PERIOD", then posts it as Events.passBundle and dismisses the sheet. Any registered
 * subscriber receives the bundle and can tell it apart from other senders by its SOURCE value.
 */
package com.solvitec.visitormanagement.newHome;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.newGuest.Events;
import com.solvitec.visitormanagement.planFragment.PlanDurationAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class BookingDurationBottomFragNew extends BottomSheetDialogFragment {

    private RecyclerView rv_booking_duration;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new CustomBottomSheetFrag.CustomBottomSheet(getContext(), getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booking_duration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        rv_booking_duration.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_booking_duration.setHasFixedSize(true);

        Bundle bundle = getArguments();
        // Without arguments getArguments() returns null and this line fails, so whoever shows the
        // sheet must always attach the list.
        ArrayList durations = (ArrayList) bundle.getSerializable("DATA_MODEL");

        PlanDurationAdapter adapter = new PlanDurationAdapter(durations, (periodMultiple, cardBundle) -> sendBackResult(periodMultiple, cardBundle));
        rv_booking_duration.setAdapter(adapter);
    }

    private void sendBackResult(String model, Bundle bundle) {
        // Subscribers to Events.passBundle tell senders apart by this key, so the value must match
        // what they check for.
        bundle.putString("SOURCE", "BOOKING_NEW");
        // The period goes into the same bundle the adapter returned, so the posted event carries
        // both the card data and the choice.
        bundle.putString("MODEL_PERIOD", model);
        EventBus.getDefault().post(new Events.passBundle(bundle));
        // Closing after posting keeps a second tap from sending another event.
        dismiss();
    }

    public void initViews(View view) {
        rv_booking_duration = view.findViewById(R.id.rv_booking_duration);
    }
}
