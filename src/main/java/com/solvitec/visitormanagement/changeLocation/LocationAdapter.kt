/*
 * Shows each location in a RecyclerView as a row with its name, and reports a tap on a row to the
 * caller-supplied onItemCardClicked as a Bundle holding that location's name, id, slug and photo
 * flag. The list passed in is used as it is and is never copied or changed here.
 */
package com.solvitec.visitormanagement.changeLocation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.R

class LocationAdapter (private val locationList: ArrayList<LocationModels.results>,var onClickedItemView:onItemCardClicked) :
    RecyclerView.Adapter<LocationAdapter.MyViewHolder>() {


    /**
     * Callback the owner supplies to receive the tapped location's fields, under the keys NAME,
     * ID, SLUG and PHOTO.
     */
    interface onItemCardClicked{
        fun onBtnClick(bundle: Bundle)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return MyViewHolder(
            inflater.inflate(
                R.layout.adapter_location_row_layout,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model: LocationModels.results = locationList[position]
        holder.bindItems(model)

        // Each bind sets a new listener that holds this position's model, so a recycled row always
        // reports the location it shows now.
        holder.itemView.setOnClickListener(){

            val bundle = Bundle()
            bundle.putString("NAME",model.name)
            // The id is put as a string, so the receiver has to read it with getString.
            bundle.putString("ID",model.id.toString())
            bundle.putString("SLUG",model.slug)
            bundle.putString("PHOTO", model.isHas_photos)
            onClickedItemView.onBtnClick(bundle)

        }
    }

    override fun getItemCount(): Int {
        return locationList.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(location: LocationModels.results) {

            itemView.findViewById<TextView>(R.id.tvLocationName).text = location.name


        }
    }

}
