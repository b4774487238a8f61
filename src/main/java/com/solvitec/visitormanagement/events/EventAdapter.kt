/*
 * Shows one row per event result with its name and schedule, and turns a row tap into a Bundle for
 * the listener. onBindViewHolder captures the bound model, so the Bundle carries that event's
 * values, not the values at some later position. The list is used as passed, so a caller that
 * changes it must notify the adapter. The listener is a public var and can be swapped after
 * construction.
 */
package com.solvitec.visitormanagement.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.changeLocation.LocationModels

/**
 * Lists events by name and schedule. A row tap passes ID (Int), NAME and SCHEDULE to the listener
 * as a Bundle.
 */
class EventAdapter(private val eventList: ArrayList<LocationModels.results>, var onCardItemClickListener: OnCardItemClickListener) :
    RecyclerView.Adapter<EventAdapter.MyViewHolder>() {

    /**
     * Receives the whole event as a Bundle rather than the model object.
     */
    interface OnCardItemClickListener {
        fun onItemClick(bundle: Bundle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_event_row_layout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = eventList[position]
        holder.bindItems(model)
        // The receiver reads the keys ID, NAME and SCHEDULE. ID is stored with putInt, so it must
        // be read back with getInt.
        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("ID", model.id)
            bundle.putString("NAME", model.name)
            bundle.putString("SCHEDULE", model.schedule)
            onCardItemClickListener.onItemClick(bundle)
        }
    }

    override fun getItemCount(): Int {
        return eventList.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(model: LocationModels.results) {
            itemView.findViewById<TextView>(R.id.tv_event_name).text = model.name
            // The name is set as it comes, while a null schedule is turned into an empty string
            // before it is shown.
            itemView.findViewById<TextView>(R.id.tv_event_schedule).text = model.schedule ?: ""
        }
    }
}
