/*
 * Lays out a plan's detail screen as four fixed rows: a benefits header, a nested benefits list, a
 * photos header and a nested photo grid. getItemViewType maps positions 0 and 2 to the header
 * type, 1 to the credits type and 3 to the photos type. onCreateViewHolder and onBindViewHolder
 * switch on that type to build and fill the matching holder. All holders read the same plan
 * object. The benefits holder turns its credit packs, coupons and night-plan flag into
 * CreditsModel rows, and the photo holder copies the plan's photo URLs. The header holder uses
 * those same lists to decide which title to show and whether to hide it.
 */
package com.solvitec.visitormanagement.plan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.helper.RecyclerViewItemDecorator;

import java.util.ArrayList;

public class PlanDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are view type codes, and the header code serves two positions, so one holder class
     * shows both titles.
     */
    private final static int HEADER = 0;
    private static final int CREDITS = 1;
    private final static int PHOTOS = 2;
    /**
     * Every holder binds from this single object, so rows that depend on each other always see the
     * same plan.
     */
    private PlansModel.planResults plan;

    public PlanDetailAdapter(PlansModel.planResults plan) {

        this.plan = plan;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = null;
        RecyclerView.ViewHolder viewHolder = null;


        // The credits and photos rows inflate the same layout with a nested RecyclerView and
        // differ only in their holder class.
        switch (viewType) {

            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_header_layout, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;

            case CREDITS:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recyclerview_layout, parent, false);
                viewHolder = new CreditsCouponsViewHolder(view);
               break;

            case PHOTOS:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recyclerview_layout, parent, false);
                viewHolder = new PlanPhotoViewHolder(view);


                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        // Switching on the holder's type instead of the position keeps each cast matched to the
        // class that onCreateViewHolder created for that type.
        switch (holder.getItemViewType()) {

            case HEADER:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.bindData(plan);
                break;

            case CREDITS:
                CreditsCouponsViewHolder couponsViewHolder = (CreditsCouponsViewHolder) holder;
                couponsViewHolder.bindData(plan);

                break;

            case PHOTOS:

                PlanPhotoViewHolder photoViewHolder = (PlanPhotoViewHolder) holder;
                photoViewHolder.bindData(plan);
                break;

        }

    }

    @Override
    public int getItemViewType(int position) {

        // The header at position 2 shares the header type, and its holder reads its adapter
        // position to choose the photos title.
        if (position == 0) {
            return HEADER;
        } else if (position == 1) {
            return CREDITS;
        } else if (position == 2) {
            return HEADER;
        } else if (position == 3) {
            return PHOTOS;
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at four, so every position has a case above. Empty sections keep
        // their rows, and the header holder hides the title instead.
        return 4;
    }

    /**
     * Hosts the vertical nested list of benefit rows.
     */
    static class CreditsCouponsViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;

        private CreditsCouponsViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            // The layout manager and decoration are set once here because binds reuse the holder,
            // and each addItemDecoration call adds one more decoration.
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            recyclerView.addItemDecoration(new RecyclerViewItemDecorator(12, 0));
        }

        /**
         * Builds a fresh list on every bind in a fixed order: all credit packs, then all coupons,
         * then a single overnight row if the plan is a night plan. It then installs a new adapter
         * over that list.
         */
        private void bindData(PlansModel.planResults list) {

            ArrayList<CreditsModel> creditsList = new ArrayList<>();

            if (list.getPlanCreditPackSetArrayList().size() != 0) {
                for (int index = 0; index < list.getPlanCreditPackSetArrayList().size(); index++) {
                    CreditsModel model = new CreditsModel();
                    model.setName(list.getPlanCreditPackSetArrayList().get(index).getCreditsPack().getServices().getServiceName());
                    model.setCredits(list.getPlanCreditPackSetArrayList().get(index).getCreditsPack().getNumCredits());
                    model.setValidityInDays(list.getPlanCreditPackSetArrayList().get(index).getCreditsPack().getValidityInDays());
                    // "0" tells the list adapter to lay this row out as a credit pack.
                    model.setDiffrentiatingValueForCouponsAndCredits("0");
                    model.setQuantity(Integer.valueOf(list.getPlanCreditPackSetArrayList().get(index).quantity));
                    creditsList.add(model);
                }
            }

            if (list.getPlanCouponSetArrayList().size() != 0) {

                for (int couponIndex = 0; couponIndex < list.getPlanCouponSetArrayList().size(); couponIndex++) {
                    CreditsModel couponsModel = new CreditsModel();
                    couponsModel.setName(list.getPlanCouponSetArrayList().get(couponIndex).getCoupons().getName());
                    // A coupon's access period and unit reuse the credit fields, and flag "1"
                    // below tells the list adapter to read them as a period and its unit.
                    couponsModel.setCredits(list.getPlanCouponSetArrayList().get(couponIndex).getCoupons().getAccessPeriod());
                    couponsModel.setValidityInDays(list.getPlanCouponSetArrayList().get(couponIndex).getCoupons().getAccessPeriodUnit());
                    couponsModel.setDiffrentiatingValueForCouponsAndCredits("1");
                    couponsModel.setQuantity(Integer.valueOf(list.getPlanCouponSetArrayList().get(couponIndex).quantity));
                    creditsList.add(couponsModel);
                }
            }
            if (list.isNightPlan()) {
                CreditsModel overNightPlan = new CreditsModel();
                overNightPlan.setName("Overnight Plan");
                // The overnight row sets only a name and flag "2", so its credits, days, URL and
                // description stay null, and the list adapter lays it out with the coupon branch.
                overNightPlan.setDiffrentiatingValueForCouponsAndCredits("2");
                creditsList.add(overNightPlan);
            }

            // A new adapter on each bind replaces whatever list the reused holder showed before.
            PlanDetailsAdapter adapter = new PlanDetailsAdapter(creditsList);
            recyclerView.setAdapter(adapter);

        }
    }

    /**
     * Hosts the plan's photos in a four-column grid.
     */
    static class PlanPhotoViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        private PlanPhotoViewHolder(@NonNull View itemView) {
            super(itemView);

            recyclerView = itemView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4));
            recyclerView.addItemDecoration(new RecyclerViewItemDecorator(12, 2));
        }

        private void bindData(PlansModel.planResults list) {

            // Each photo is copied into a LocationPhotos object carrying only its URL, the type
            // the photo adapter takes.
            ArrayList<TimingsModel.LocationPhotos> arrayList_plan_photos = new ArrayList<>();
            // An empty photo list still installs an adapter, which then shows an empty grid.
            if (list.getResourceTypesInPlans().getCouponsPhotosList().size() != 0) {
                for (int index = 0; index < list.getResourceTypesInPlans().getCouponsPhotosList().size(); index++) {
                    TimingsModel.LocationPhotos photos = new TimingsModel.LocationPhotos();
                    photos.setUrl(list.getResourceTypesInPlans().getCouponsPhotosList().get(index).getUrl());
                    arrayList_plan_photos.add(photos);
                }

            }

            // The click callback is empty, so tapping a photo in this grid does nothing here.
            ResourcePhotosAdapter resourcePhotosAdapter = new ResourcePhotosAdapter(arrayList_plan_photos, position -> { });
            recyclerView.setAdapter(resourcePhotosAdapter);
        }
    }

    /**
     * Header row used at positions 0 and 2, with one bind routine for both that picks its title
     * from getAdapterPosition.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvHeader;
        private HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tvHeader);
        }
        /**
         * Sets visibility from which of the credit-pack, coupon and photo lists are empty and, in
         * some branches, from the night-plan flag. Position 0 gets the benefits title and any
         * other position the photos title. A title is hidden when its section would be empty, and
         * the overnight row counts as a benefit. For example, with packs and coupons but no
         * photos, position 0 shows benefits and position 2 is hidden. The only combination no
         * branch matches is all three lists empty with no night plan, which leaves the view as it
         * was.
         */
        private void bindData(PlansModel.planResults list) {

            if (list.getPlanCreditPackSetArrayList().size() != 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() != 0 && list.getPlanCouponSetArrayList().size() != 0) {
                // Headers occupy only positions 0 and 2, so this split picks between exactly those
                // two.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            } else if (list.getPlanCreditPackSetArrayList().size() != 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() == 0 && list.getPlanCouponSetArrayList().size() != 0) {
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.GONE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }

            else if (list.getPlanCreditPackSetArrayList().size() == 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() != 0 && list.getPlanCouponSetArrayList().size() == 0 && !list.isNightPlan()) {
                // Only photos exist and there is no overnight row, so the benefits list is empty
                // and its title hides.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.GONE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }

            else if (list.getPlanCreditPackSetArrayList().size() == 0 && list.getPlanCouponSetArrayList().size() != 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() == 0) {
                // Coupons alone fill the benefits list, and with no photos the second title hides.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.GONE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }

            else if (list.getPlanCreditPackSetArrayList().size() == 0 && list.getPlanCouponSetArrayList().size() != 0  && list.getResourceTypesInPlans().getCouponsPhotosList().size() != 0) {

                // Coupons and photos are both present, so both titles show even without credit
                // packs.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }

            else if (list.getPlanCouponSetArrayList().size() == 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() != 0  && list.getPlanCreditPackSetArrayList().size() == 0 && list.isNightPlan()) {
                // The overnight row alone fills the benefits list, so its title shows alongside
                // photos.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }

            else if (list.getPlanCouponSetArrayList().size() == 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() == 0  && list.getPlanCreditPackSetArrayList().size() == 0 && list.isNightPlan()) {
                // Only the overnight row exists, so the benefits title shows and the photos title
                // hides.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.GONE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }

            else if (list.getPlanCouponSetArrayList().size() == 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() == 0  && list.getPlanCreditPackSetArrayList().size() != 0) {
                // Credit packs but no coupons or photos, so only the benefits title shows,
                // whatever the night flag.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.GONE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }

            else if (list.getPlanCreditPackSetArrayList().size() != 0 && list.getResourceTypesInPlans().getCouponsPhotosList().size() != 0  && list.getPlanCouponSetArrayList().size() == 0) {
                // Credit packs and photos are present, so both titles show without coupons.
                if (getAdapterPosition() == 0) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtBenefits));
                } else {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(itemView.getResources().getString(R.string.txtPhotos));
                }
            }
        }
    }

}
