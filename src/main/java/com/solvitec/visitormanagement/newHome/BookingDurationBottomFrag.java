/*
 * Shows a bottom sheet listing the durations passed under the "DATA_MODEL" argument and hands the
 * tapped one back to the fragment that opened it. onCreateDialog supplies the width-limited
 * CustomBottomSheet, onCreateView inflates the layout, and onViewCreated binds the RecyclerView
 * and builds a PlanDurationAdapter whose callback leads to sendBackResult. That method passes the
 * period and the adapter's bundle to the target fragment with the tag "BOOKING", then closes the
 * sheet. The caller must set both the arguments and a target fragment implementing
 * OnFragItemSelection before showing it.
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
import com.solvitec.visitormanagement.planFragment.PlanDurationAdapter;
import com.solvitec.visitormanagement.util.OnFragItemSelection;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class BookingDurationBottomFrag extends BottomSheetDialogFragment {

    private RecyclerView rv_booking_duration;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The nested dialog class caps the sheet width from a dimension resource instead of always
        // spanning the screen.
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
        // getArguments() is null when the sheet was shown without arguments, so the caller must
        // always supply the "DATA_MODEL" list before showing.
        ArrayList durations = (ArrayList) bundle.getSerializable("DATA_MODEL");

        // The adapter reports the selected period string plus a card bundle, and both are
        // forwarded unchanged.
        PlanDurationAdapter adapter = new PlanDurationAdapter(durations, (periodMultiple, cardBundle) -> sendBackResult(periodMultiple, cardBundle));
        rv_booking_duration.setAdapter(adapter);
    }

    private void sendBackResult(String model, Bundle bundle) {
        ((OnFragItemSelection) getTargetFragment()).onDataPassListener(model, "BOOKING", bundle);
        // Dismissing right after delivery means each opening of the sheet yields at most one
        // result.
        dismiss();
    }

    public void initViews(View view) {
        rv_booking_duration = view.findViewById(R.id.rv_booking_duration);
    }
}
