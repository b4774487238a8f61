/*
 * Fills one suggestion row with the model's name and forwards taps on the whole row to the
 * listener.
 */
package com.solvitec.visitormanagement.login

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.R

class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindData(
        fields: SignInSuggestionModel,
        onContentListener: OnContentClickListener<SignInSuggestionModel>
    ) {
        itemView.findViewById<TextView>(R.id.tv_heading).text = fields.name

        // adapterPosition is read when the click happens rather than at bind time. It may be
        // RecyclerView.NO_POSITION (-1) if the item was removed before layout.
        itemView.setOnClickListener { view ->
            onContentListener.onContentClickListener(
                fields,
                adapterPosition
            )
        }
    }

}
