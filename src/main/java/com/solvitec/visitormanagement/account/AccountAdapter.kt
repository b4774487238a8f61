/*
 * Binds the settings rows into two kinds of list item, chosen by each model's type: header rows
 * and action rows. Action rows colour the sign-out title red, show the description when there is
 * one, and show a slideshow switch only on the Carousel row. The switch state is stored in the
 * SWITCH_STATE preferences under "switch", with a default of on. Each toggle writes that value and
 * posts a sticky START_SLIDER or STOP_SLIDER event. Row taps are passed to the listener together
 * with the holder's current adapter position.
 */
package com.solvitec.visitormanagement.account

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.helper.CheckEmptyString
import com.solvitec.visitormanagement.login.OnContentClickListener
import com.solvitec.visitormanagement.newGuest.Events
import kotlinx.android.synthetic.main.adapter_account_header_layout.view.*
import kotlinx.android.synthetic.main.adapter_account_layout.view.*
import org.greenrobot.eventbus.EventBus

/**
 * These values serve both as the AccountsModel type field and as the RecyclerView view types.
 */
const val HEADER = 0
const val VIEW = 1

class AccountAdapter(
        private var mList: ArrayList<AccountsModel>,
        private var onContentClickListener: OnContentClickListener<AccountsModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class AccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData(
                model: AccountsModel,
                onContentClickListener: OnContentClickListener<AccountsModel>
        ) {
            // Binding runs again each time a recycled holder is reused, so every property set here
            // is reset for both branches.
            itemView.tv_heading.text = model.name

            val sharedPref = itemView.context.getSharedPreferences(
                "SWITCH_STATE",
                Context.MODE_PRIVATE
            )

            // Set from the stored preference before this bind attaches its listener; if the value
            // was never saved, the switch shows as on.
            itemView.iv_switch.isChecked = sharedPref.getBoolean("switch", true)

            if(model.clickItem == "signOut"){
                itemView.tv_heading.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
            } else {
                itemView.tv_heading.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorBlack))
            }

            // The description row appears unless CheckEmptyString.checkString returns the text
            // "null" for it.
            if (CheckEmptyString.checkString(model.desciption) != "null") {
                itemView.tv_description.visibility = View.VISIBLE
                itemView.tv_description.text = model.desciption
            } else {
                itemView.tv_description.visibility = View.GONE
            }

            itemView.iv_switch.visibility = if (model.clickItem == "Carousel") View.VISIBLE else View.GONE

            // The events are sticky, so a subscriber that registers later still receives the most
            // recent START_SLIDER or STOP_SLIDER event.
            itemView.iv_switch.setOnCheckedChangeListener { _, isChecked ->
                Log.e("eMssg", "executed")
                if (isChecked) {

                    val editor = itemView.context.getSharedPreferences(
                            "SWITCH_STATE",
                            Context.MODE_PRIVATE
                    ).edit()
                    editor.putBoolean("switch", true)
                    editor.apply()

                    EventBus.getDefault().postSticky(Events.ActivityMessage("START_SLIDER"))
                    Log.e("eMssg", "true")
                } else {

                    val editor = itemView.context.getSharedPreferences(
                            "SWITCH_STATE",
                            Context.MODE_PRIVATE
                    ).edit()
                    editor.putBoolean("switch", false)
                    editor.apply()

                    EventBus.getDefault().postSticky(Events.ActivityMessage("STOP_SLIDER"))
                    Log.e("eMssg", "false")
                }
            }
            // When list item click-
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so it reflects where the row is now
                // rather than where it was when it was bound.
                onContentClickListener.onContentClickListener(model, adapterPosition)
            }
        }
    }

    inner class AccountHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData(model: AccountsModel) {
            itemView.tv_header.text = model.header
        }
    }

    /**
     * getItemViewType returns only HEADER or VIEW, so the exception is reached only by a view type
     * this adapter does not produce.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER -> {
                AccountHeaderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.adapter_account_header_layout, parent, false)
                )
            }
            VIEW -> {

                AccountViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.adapter_account_layout, parent, false)
                )
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (mList[position].type == HEADER) {
            HEADER
        } else {
            VIEW
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // This uses the same type test as getItemViewType, so each cast matches the holder that
        // onCreateViewHolder created for that position.
        if (mList[position].type == HEADER) {
            val viewHolder = holder as AccountHeaderViewHolder
            viewHolder.bindData(mList[position])
        } else {
            val viewHolder = holder as AccountViewHolder
            viewHolder.bindData(mList[position], onContentClickListener)
        }
    }
}
