/*
 * Lists guests who are already checked in and forwards a tapped guest to the host through
 * OnItemViewClickListener. Each row shows the guest's name and email and an avatar. The avatar is
 * a remote photo loaded with Glide when the guest has one, otherwise a round drawable with the
 * name's first letter. setFilter swaps in a fresh copy of a given guest list and redraws all rows,
 * so the host can change which guests appear after the adapter is built.
 */
package com.solvitec.visitormanagement.alreadyMemberCheckIn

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

class AlreadyCheckedInMembersAdapter(
    private var alreadyCheckInMemberList: ArrayList<AlreadyCheckedInMembersModel.Guest>,
    private val onItemViewClickListener:OnItemViewClickListener
) :
    RecyclerView.Adapter<AlreadyCheckedInMembersAdapter.MyViewHolder>() {

    interface OnItemViewClickListener {
        fun onItemClickListenerInAdapter(model: AlreadyCheckedInMembersModel.Guest)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItem(model: AlreadyCheckedInMembersModel.Guest) {
            itemView.findViewById<TextView>(R.id.tv_name).text = model.name
            itemView.findViewById<TextView>(R.id.tv_email).text = model.email


            // With a null photo the avatar is the name's first character, uppercased with the
            // default locale, in black on a light blue circle.
            if (model.photo == null) {
                val drawable: TextDrawable = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(itemView.context, R.color.colorBlack))
                    .fontSize(80)
                    .endConfig()
                    .buildRound(
                        model.name?.substring(0, 1)?.toUpperCase(), ContextCompat.getColor(
                            itemView.context,
                            R.color.colorLightBlue
                        )
                    )

                itemView.findViewById<ImageView>(R.id.iv_header).setImageDrawable(drawable)

            } else{
                // Any non-null photo string, even an empty one, goes to Glide, which loads it into
                // the same header view the letter avatar would use.
                val requestBuilder = Glide.with(itemView.context).load(model.photo)
                requestBuilder.into(itemView.findViewById<ImageView>(R.id.iv_header))
            }

            // The view0 card is hidden on every bind, so rows in this list never show it.
            itemView.findViewById<CardView>(R.id.view0).visibility = View.GONE

        }

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val alreadyCheckInMember: AlreadyCheckedInMembersModel.Guest = alreadyCheckInMemberList[position]
        holder.bindItem(alreadyCheckInMember)

        holder.itemView.setOnClickListener {
            onItemViewClickListener.onItemClickListenerInAdapter(alreadyCheckInMember)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflatedView = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_checkout_row_layout, parent, false)
        return MyViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return alreadyCheckInMemberList.size
    }

    fun setFilter(guests: ArrayList<AlreadyCheckedInMembersModel.Guest>) {
        // The guests are copied into a new list rather than kept by reference, so later changes to
        // the caller's list reach the adapter only through another setFilter call.
        alreadyCheckInMemberList = ArrayList<AlreadyCheckedInMembersModel.Guest>().apply {
            addAll(guests)
        }
        // A full refresh is used because the old and new lists can differ in any way.
        notifyDataSetChanged()

    }
}
