/*
 * Shows a list of location results in a RecyclerView, one row per item with its name, and reports
 * a tap on a row to a callback the caller supplies. onCreateViewHolder inflates the row layout,
 * and onBindViewHolder fills it through MyViewHolder and attaches the click listener. The caller
 * owns the list, and the adapter reads it by position.
 */
package com.solvitec.visitormanagement.plan

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.changeLocation.LocationModels.results

class ChoosePlanAdapter(
    private val locationList: ArrayList<results>,
    var context: Context,
    var onClickedItemView:onItemCardClicked): RecyclerView.Adapter<ChoosePlanAdapter.MyViewHolder>() {

    /**
     * Receives the tapped item as a Bundle with string values under the keys ID, NAME and SLUG.
     */
    interface onItemCardClicked{
        fun onBtnClick(bundle: Bundle)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_location_row_layout, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return locationList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val user: results = locationList[position]
        holder.bindItems(user)
        val model = locationList[position]

        // The listener is set again on every bind and replaces the one from the item this holder
        // showed before, so a recycled row reports the item it now displays.
        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            // The id goes through toString, so the receiver reads all three values with getString.
            bundle.putString("ID", model.id.toString())
            bundle.putString("NAME", model.name)
            bundle.putString("SLUG", model.slug)
            onClickedItemView.onBtnClick(bundle)
        }
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(user: results) {
            val textViewLocationName = itemView.findViewById<TextView>(R.id.tvLocationName)
            textViewLocationName.text = user.name
        }
    }
}
