/*
 * Shows a list of members, each as a row with name, email and an avatar, and passes the tapped
 * row's member to the listener given at construction. onBindViewHolder fills a recycled row
 * through MyViewHolder.bindItem and ties that row's click to the model at its position. setFilter
 * replaces the whole backing list and redraws every row.
 */
package com.solvitec.visitormanagement.deliveries

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.R

class DeliveryMembersAdapter(
    private var memberList: ArrayList<MemberModel.Results>,
    private val onItemViewClickListener: OnItemViewClickListener
) :
    RecyclerView.Adapter<DeliveryMembersAdapter.MyViewHolder>() {

    /**
     * Callback for the tapped member; the adapter keeps one instance for its lifetime and calls it
     * from each row's click.
     */
    interface OnItemViewClickListener {
        fun onItemClickListenerInAdapter(model: MemberModel.Results)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_checkout_row_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount() = memberList.size
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = memberList[position]

        holder.bindItem(model)

        // The listener is set again on every bind, so a recycled row reports the member it now
        // shows, not the one it showed before.
        holder.itemView.setOnClickListener {
            onItemViewClickListener.onItemClickListenerInAdapter(model)
        }
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each child is looked up by id on every bind, because the holder stores no view
         * references.
         */
        fun bindItem(model: MemberModel.Results) {
            itemView.findViewById<TextView>(R.id.tv_name).text = model.name
            itemView.findViewById<TextView>(R.id.tv_email).text = model.email
            // Both branches set iv_header, and a pending photo load is cleared first, so a recycled
            // row never keeps the previous member's image. With no photo, a round badge shows the
            // name's first letter, upper-cased.
            if (model.photo==null){
                // For name "alice" the badge reads "A". A null or empty name gives an empty badge,
                // since orEmpty().take(1) yields "".
                val image = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorBlack
                        )
                    )
                    .fontSize(80)
                    .endConfig()
                    .buildRound(
                        model.name.orEmpty().take(1).toUpperCase()
                            ,
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorLightBlue
                        )
                    )
                Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.iv_header))
                itemView.findViewById<ImageView>(R.id.iv_header).setImageDrawable(image)
            }else{
                Glide.with(itemView.context).load(model.photo).into(itemView.findViewById<ImageView>(R.id.iv_header))
            }

            // The view0 card in the inflated row is hidden for every member.
            itemView.findViewById<CardView>(R.id.view0).visibility = View.GONE
        }
    }

    /**
     * Copies members into a new list, so later changes to the caller's list don't reach the
     * adapter. An empty list clears every row.
     */
    fun setFilter(members: ArrayList<MemberModel.Results>) {
        this.memberList = ArrayList()
        this.memberList.addAll(members)
        this.notifyDataSetChanged()
    }
}
