/*
 * Binds evacuation rows, each showing name, email, a photo or an initial badge, and a coloured
 * status line. onBindViewHolder wires the Safe and Not safe buttons to write 1 or 2 into the row's
 * model before calling the listener, so the listener already receives the model with its new
 * status. The adapter does not rebind the row after a press, so the status text changes only when
 * the row is bound again. setFilter replaces the list with a copy and redraws every row.
 */
package com.solvitec.visitormanagement.evacManagement

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.R

import java.util.Locale

/**
 * Rows of the evacuation list. Safe / Not safe set the row's status on its model and report the
 * press; position is the row's place in this adapter's list, which may be a filtered one.
 */
class EvacManagementAdapter(
    private var mList: ArrayList<EvacModel>,
    private val listener: OnItemCardClickListener
) : RecyclerView.Adapter<EvacManagementAdapter.MyViewHolder>() {

    /**
     * Called after the model's currentStatus has already been changed. The holder and position let
     * the receiver refresh just that row.
     */
    interface OnItemCardClickListener {
        fun onPress(model: EvacModel, holder: MyViewHolder, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_evac_row_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The position indexes the current list, which after setFilter may be a filtered copy
        // rather than the full list.
        val model = mList[position]
        holder.bindItem(model)
        // Each click lambda captures this bind's model. The position passed on is read from
        // adapterPosition at press time, and is NO_POSITION (-1) if the row has meanwhile left the
        // adapter.
        holder.itemView.findViewById<Button>(R.id.btn_safe).setOnClickListener {
            model.currentStatus = 1
            listener.onPress(model, holder, holder.adapterPosition)
        }
        holder.itemView.findViewById<Button>(R.id.btn_unsafe).setOnClickListener {
            model.currentStatus = 2
            listener.onPress(model, holder, holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun setFilter(list: List<EvacModel>) {
        // The list is copied, so later edits to the caller's list do not reach the adapter unless
        // setFilter is called again. notifyDataSetChanged is used because a filter can add, drop
        // or reorder any number of rows at once.
        mList = ArrayList(list)
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(model: EvacModel) {
            itemView.findViewById<TextView>(R.id.tv_name).text = model.name
            itemView.findViewById<TextView>(R.id.tv_email).text = model.email

            // The list call stores " " when there is no photo.
            if (model.photo.isNullOrBlank()) {
                // Both null and the single-space value count as no photo. The badge uses the
                // upper-cased first letter of the name, so a name starting with "m" shows "M". A
                // null name gives an empty badge.
                val drawable = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(itemView.context, R.color.colorBlack))
                    .fontSize(80)
                    .endConfig()
                    .buildRound(
                        model.name?.take(1)?.uppercase(Locale.getDefault()) ?: "",
                        ContextCompat.getColor(itemView.context, R.color.colorLightBlue)
                    )
                itemView.findViewById<ImageView>(R.id.iv_header).setImageDrawable(drawable)
            } else {
                // A non-blank photo value is handed to Glide unchanged as the load source.
                Glide.with(itemView.context).load(model.photo)
                    .into(itemView.findViewById<ImageView>(R.id.iv_header))
            }

            val tvStatus = itemView.findViewById<TextView>(R.id.tv_status)
            // Any value other than 1 or 2, including the model's default 0, shows as Unknown in
            // dark grey.
            when (model.currentStatus) {
                1 -> {
                    tvStatus.text = "Status: Safe"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorGreen))
                }
                2 -> {
                    tvStatus.text = "Status: Not safe"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
                }
                else -> {
                    tvStatus.text = "Status: Unknown"
                    tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorDarkGray))
                }
            }
        }
    }
}
