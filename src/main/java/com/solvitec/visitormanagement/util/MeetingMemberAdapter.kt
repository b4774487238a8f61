/*
 * Binds each MemberModel's name and email into a row. A tap anywhere on the row sends the model
 * bound there to onBtnClick. The adapter keeps the caller's list by reference, so changes to that
 * list show only after the caller notifies the adapter.
 */
package com.solvitec.visitormanagement.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.R

/**
 * Lists the hosts of a meeting by name and email. A row tap passes its MemberModel to the listener.
 */
class MeetingMemberAdapter(private val memberList: ArrayList<MemberModel>, var onClickedItemView: onItemCardClicked) :
    RecyclerView.Adapter<MeetingMemberAdapter.MyViewHolder>() {

    interface onItemCardClicked {
        fun onBtnClick(memberModel: MemberModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_meeting_member_row_layout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = memberList[position]
        holder.bindItems(model)
        // The listener is set again on every bind because holders are recycled. A reused row
        // therefore reports its newest model, not the one it first showed.
        holder.itemView.setOnClickListener {
            onClickedItemView.onBtnClick(model)
        }
    }

    override fun getItemCount(): Int {
        return memberList.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(model: MemberModel) {
            itemView.findViewById<TextView>(R.id.tv_member_name).text = model.name
            itemView.findViewById<TextView>(R.id.tv_member_email).text = model.email
        }
    }
}
