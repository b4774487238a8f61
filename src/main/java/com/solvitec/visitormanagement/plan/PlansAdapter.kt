/*
 * Lists PlanModelInBottomSheet.Results as rows that show the plan name and either its access
 * period with its unit or a no-resources message. A tap on a plan whose
 * number_of_enabled_resources is not 0 passes the whole model to the callback. A tap on a plan
 * with 0 shows a toast instead. The zero test appears in both bindItems and the click listener, so
 * the row text and the tap behaviour agree for the same plan.
 */
package com.solvitec.visitormanagement.plan

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.planFragment.PlanModelInBottomSheet

class PlansAdapter(
    private val locationList: ArrayList<PlanModelInBottomSheet.Results>,
    var context: Context,
    var onClickedItemView: onItemCardClicked
) : RecyclerView.Adapter<PlansAdapter.MyViewHolder>() {

    interface onItemCardClicked {
        fun onBtnClick(planModelInBottomSheet: PlanModelInBottomSheet.Results)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val user: PlanModelInBottomSheet.Results = locationList[position]
        holder.bindItems(user)
        val model = locationList[position]

        holder.itemView.setOnClickListener {
            // Any value other than 0 counts as available, including negative values.
            if (model.number_of_enabled_resources != 0) {
                onClickedItemView.onBtnClick(model)
            } else {
                // The holder's own CustomToast is used here, so the adapter needs no toast of its
                // own.
                holder.customToast.createToast("No resources are available for ${model.name}")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_bottom_sheet_plan_layout, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return locationList.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Created once per holder from the row's context and reused on every rebind of that
         * holder.
         */
        val customToast = CustomToast(itemView.context)
        fun bindItems(user: PlanModelInBottomSheet.Results) {
            val textViewPlan = itemView.findViewById<TextView>(R.id.tvPlanName)
            textViewPlan.text = user.name
            // Both branches write tvPlanDuration, so a recycled row never keeps the duration text
            // from a plan it showed earlier.
            if (user.number_of_enabled_resources == 0) {
                val textViewPlanDuration = itemView.findViewById<TextView>(R.id.tvPlanDuration)
                textViewPlanDuration.text = "No resources available."
            } else {
                // For example, an access_period of 30 with the unit "days" gives "30 days".
                val planDurationWithUnit: String =
                    "${user.access_period.toString()} ${user.access_period_unit}"
                val textViewPlanDuration = itemView.findViewById<TextView>(R.id.tvPlanDuration)
                textViewPlanDuration.text = planDurationWithUnit
            }
        }
    }
}
