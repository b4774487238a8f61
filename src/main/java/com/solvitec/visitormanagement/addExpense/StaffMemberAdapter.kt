/*
 * Shows StaffMemberModel entries in a RecyclerView, one inflated row per entry, and reports taps
 * back to the host. Each bind fills the row's name and email, then shows or hides the email
 * according to the source string given at construction. A tap packs that entry's email, name and
 * id into a Bundle under the keys EMAIL, NAME and ID. It then hands the Bundle to the
 * onItemCardClicked callback, so the host reads the chosen entry by those keys.
 */
package com.solvitec.visitormanagement.addExpense

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.R

class StaffMemberAdapter(
    private val itemList: List<StaffMemberModel>,
    var source: String,
    var onClickedItemView: onItemCardClicked
) : RecyclerView.Adapter<StaffMemberAdapter.MyViewHolder>() {

    /**
     * The host implements this to receive the Bundle built for a tapped row.
     */
    interface onItemCardClicked {
        fun onBtnClick(bundle: Bundle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflatedView = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_expense_bottom_sheet_layout, parent, false)
        return MyViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bindItems(itemList[position], source)
        val category: StaffMemberModel = itemList[position]

        // The listener captures the entry bound at this position, so a tap reports that entry; a
        // later rebind of the holder sets a new listener in its place.
        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("EMAIL", category.email)
            bundle.putString("NAME",category.name)
            bundle.putString("ID", category.id)
            onClickedItemView.onBtnClick(bundle)
        }
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(user: StaffMemberModel, source: String) {
            val title = itemView.findViewById(R.id.tvName) as TextView
            title.text = user.name
            val email = itemView.findViewById(R.id.tvEmail) as TextView
            email.text = user.email

            val emailLine = itemView.findViewById(R.id.tvEmail) as TextView
            // The email is visible only when source equals exactly "STAFF", case included; any
            // other value sets GONE, so the row takes no space for it.
            if (source == "STAFF") {
                emailLine.visibility = View.VISIBLE
                emailLine.text = user.email
            } else {
                emailLine.visibility = View.GONE
            }
        }
    }
}
