/*
 * Shows each SignInSuggestionModel in the list as one inflated row. Binding is handed to
 * SuggestionViewHolder along with the click listener, so a tap reports the item and its position
 * back to the caller. The list is kept by reference, and getItemCount reads its current size, so
 * changes to it show up after the adapter is notified.
 */
package com.solvitec.visitormanagement.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.R
import java.util.ArrayList

class SuggestionAdapter(
    private val mSuggestionList: ArrayList<SignInSuggestionModel>,
    private val onContentListener: OnContentClickListener<SignInSuggestionModel>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_sign_in_suggestion_layout, parent, false)
        return SuggestionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mSuggestionList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates SuggestionViewHolder.
        val viewHolder = holder as SuggestionViewHolder
        val fields: SignInSuggestionModel = mSuggestionList[position]
        viewHolder.bindData(fields, onContentListener)
    }

}
