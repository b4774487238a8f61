/*
 * Binds delivery Results to rows showing the member's name, email and a status label chosen by the
 * pick-up flag. A row tap reports the row's current position, its view and its model to
 * OnItemClicked. setFilter swaps in a new list, and removeItem drops one row with an animation.
 */
package com.solvitec.visitormanagement.pickupfragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.R

/**
 * Rows of deliveries: the member's name and email and the pick-up status.
 */
class PickupAdapter(
    private var pickupList: ArrayList<PickupModel.Results>,
    private val onItemClicked: OnItemClicked
) : RecyclerView.Adapter<PickupAdapter.MyViewHolder>() {

    interface OnItemClicked {
        fun onItemClick(position: Int, itemView: View, model: PickupModel.Results)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_pickup_row_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount() = pickupList.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = pickupList[position]
        holder.bindItem(model)
        holder.itemView.setOnClickListener {
            // adapterPosition is read at tap time, not bind time, so the reported position stays
            // right after removeItem shifts rows without rebinding them. It is -1 while the row is
            // detached, which removeItem ignores.
            onItemClicked.onItemClick(holder.adapterPosition, holder.itemView, model)
        }
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(model: PickupModel.Results) {
            itemView.findViewById<TextView>(R.id.tv_name).text = model.member?.name
            itemView.findViewById<TextView>(R.id.tv_email).text = model.member?.email
            val status = itemView.findViewById<TextView>(R.id.tv_status)
            // Only the exact text "false" counts as not picked up. A value of "true", null or any
            // other text shows the completed string in gray.
            if (model.is_picked_up == "false") {
                status.text = "Tap to mark as picked up"
                status.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorGreenEnd))
            } else {
                status.text = itemView.resources.getString(R.string.txtPickUpCompleted)
                status.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorDarkGray))
            }
        }
    }

    /**
     * The given list is copied into a new ArrayList, so later changes to the caller's list do not
     * reach the adapter. notifyDataSetChanged rebinds every row.
     */
    fun setFilter(list: ArrayList<PickupModel.Results>) {
        pickupList = ArrayList()
        pickupList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Out-of-range positions are ignored. With three rows, removeItem(3) or removeItem(-1) changes
     * nothing.
     */
    fun removeItem(position: Int) {
        if (position in pickupList.indices) {
            pickupList.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
