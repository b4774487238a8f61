/*
 * Shows locations in a RecyclerView as a single-choice list, where each row shows a name, a radio
 * button and a card border. Only the row whose position equals lastCheckedPosition is checked and
 * drawn with the highlight colours. A tap stores that row's position and rebinds every row, which
 * clears the old highlight, then passes the model and position to the supplied listener. Selection
 * is tracked by position alone; the models' isSelected flag is not read or written here.
 */
package com.solvitec.visitormanagement.locationPassCode

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.login.OnContentClickListener
import com.google.android.material.card.MaterialCardView

class NewLocationAdapter(private var mLocationList: ArrayList<NewLocationModel>,private var onClick:OnContentClickListener<NewLocationModel>):RecyclerView.Adapter<NewLocationAdapter.NewLocationViewHolder>() {

    /**
     * -1 matches no bound row, so the list starts with nothing checked or highlighted.
     */
    var lastCheckedPosition = -1

    inner class NewLocationViewHolder(view: View):RecyclerView.ViewHolder(view){
        fun bindData(model: NewLocationModel, onClick: OnContentClickListener<NewLocationModel>){
            itemView.findViewById<TextView>(R.id.tv_heading).text = model.name
            val radioBtn = itemView.findViewById<RadioButton>(R.id.radioBtn)
            // The same position test drives the radio state below and the stroke and text colours,
            // so all three always agree.
            radioBtn.isChecked =adapterPosition == lastCheckedPosition
            val card_outer_stroke_color = ContextCompat.getColor(itemView.context, R.color.colorDarkGray)
            val card_stroke_color = ContextCompat.getColor(itemView.context, R.color.colorBtnDarkGradient)

            if (adapterPosition == lastCheckedPosition) {
                itemView.findViewById<MaterialCardView>(R.id.root_card).setStrokeColor(card_stroke_color)
                itemView.findViewById<TextView>(R.id.tv_heading).setTextColor(itemView.resources.getColor(R.color.colorBtnDarkGradient))
            } else {
                itemView.findViewById<MaterialCardView>(R.id.root_card).setStrokeColor(card_outer_stroke_color)
                itemView.findViewById<TextView>(R.id.tv_heading).setTextColor(itemView.resources.getColor(R.color.colorBlack))
            }

            itemView.setOnClickListener {
                // For example, tapping row 2 while row 0 was selected sets this to 2, so row 0
                // rebinds unchecked with the gray stroke and black text.
                lastCheckedPosition = adapterPosition
                // A full rebind is needed because the previously checked row is not otherwise
                // known and would keep its stale highlight.
                notifyDataSetChanged()
                // The listener runs after the selection has already changed, so it sees the new
                // highlighted state.
                onClick.onContentClickListener(model,adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewLocationViewHolder {
        return NewLocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_new_round_location_layout,parent,false))
    }
    override fun getItemCount(): Int {
        return mLocationList.size
    }
    override fun onBindViewHolder(holder: NewLocationViewHolder, position: Int) {
        holder.bindData(mLocationList[position],onClick)
    }
}
