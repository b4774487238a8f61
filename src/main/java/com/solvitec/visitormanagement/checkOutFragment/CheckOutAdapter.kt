/*
 * Shows checked-in guests as rows. Each row shows the guest's name, an avatar and a formatted
 * check-in time, and a badge when the guest is an authorised person. Binding a row also fills a
 * Bundle with the guest, plan and event fields. Tapping the row opens GuestCheckOutActivity with
 * that Bundle under the key BUNDLE. setFilter swaps in a new list of rows, for example a search
 * result.
 */
package com.solvitec.visitormanagement.checkOutFragment

import android.content.Intent
import android.os.Bundle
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

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CheckOutAdapter(private var mList: ArrayList<CheckOutModel.Results>) :
    RecyclerView.Adapter<CheckOutAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_checkout_row_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // All display and click logic sits in the holder, so each rebind rebuilds both the text
        // and the Bundle the row opens with.
        holder.bindItem(mList[position])

    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * The list is replaced with a new copy of list, so later changes to the caller's list do
     * not reach the adapter. Every row is redrawn.
     */
    internal fun setFilter(list: ArrayList<CheckOutModel.Results>) {
        mList = ArrayList()
        mList.addAll(list)
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bindItem(model: CheckOutModel.Results) {

            itemView.findViewById<TextView>(R.id.tv_name).text =
                model.guest?.name

            // With no photo, the avatar becomes a round light-blue disc showing the first letter
            // of the name, uppercased in the device locale. With a photo, Glide loads it into the
            // same ImageView.
            if (model.guest?.photo == null) {

                val drawable = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(
                        ContextCompat.getColor(itemView.context, R.color.colorBlack)
                    )
                    .fontSize(80)
                    .endConfig()
                    .buildRound(
                        model.guest?.name?.substring(0, 1)?.uppercase(Locale.getDefault()),
                        ContextCompat.getColor(itemView.context, R.color.colorLightBlue)
                    )
                itemView.findViewById<ImageView>(R.id.iv_header).setImageDrawable(drawable)

            } else {

                Glide.with(itemView.context)
                    .load(model.guest?.photo)
                    .into(itemView.findViewById(R.id.iv_header))
            }

            val timeInput = model.start_timestamp

            // The first attempt reads the timestamp as UTC, taking the trailing Z as a literal
            // character.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
            inputFormat.timeZone = TimeZone.getTimeZone("UTC")
            var date: Date? = null

            try {
                date = inputFormat.parse(timeInput)
            } catch (ex: ParseException) {
                ex.printStackTrace()
            }

            var outputDate: String? = null
            var finalTime: String? = null

            // The date is printed as the weekday, day, short month and year in the device locale
            // and time zone.
            val dateInput = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val dateOutput = SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault())


            val inputTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())



            // Reached when the UTC pattern did not match, for example when the timestamp has no
            // trailing Z.
            if (date == null) {

                // Retry without the trailing 'Z', in the local time zone
                val inputFormat =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                try {
                    date = inputFormat.parse(timeInput)
                } catch (ex: ParseException) {
                    ex.printStackTrace()
                }
            }


            // If neither pattern parses, the row shows the guest's email instead of a check-in
            // line, and outputDate and finalTime stay null.
            if (date == null) {
                itemView.findViewById<TextView>(R.id.tv_email).text =
                    model.guest?.email
            } else {

            try {
                // The day and the time both come from the parsed instant in the device's time
                // zone.
                val convertDate = dateInput.format(date)
                val convertTime = inputTime.format(date)
                // The date is formatted to yyyy-MM-dd and parsed back, so only the calendar day is
                // carried into the long date format.
                outputDate = dateOutput.format((dateInput.parse(convertDate)))


                try {

                    val sdfInput = SimpleDateFormat("HH:mm", Locale.getDefault())
                    val dfOutput = SimpleDateFormat("hh:mm a", Locale.getDefault())

                    // Parsing HH:mm stops at the minutes and ignores the seconds. For example,
                    // 14:05:30 becomes 14:05, which prints as 02:05 PM with the locale's AM/PM
                    // marker.
                    finalTime = dfOutput.format(sdfInput.parse(convertTime))

                    val dateTime = "Checked in on $outputDate at $finalTime"
                    itemView.findViewById<TextView>(R.id.tv_email).text =
                        dateTime

                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
}
            // Only the exact string "true" shows the badge. The else branch hides the card again,
            // so a recycled row does not keep a badge from an earlier guest.
            if (model.guest?.is_auth_person == "true") {
                itemView.findViewById<ImageView>(R.id.iv_badge).setImageResource(R.drawable.member_is_authorise_personal)
                itemView.findViewById<CardView>(R.id.view0).visibility = View.VISIBLE
            } else {
                itemView.findViewById<CardView>(R.id.view0).visibility = View.GONE
            }

            val bundle = Bundle()

            // When no date was parsed, toString on the null outputDate stores the text "null",
            // while TIME below stores a real null.
            bundle.putString("DATE", outputDate.toString())
            bundle.putString("MOBILE", model.guest?.mobile)
            bundle.putString("COMPANY_NAME", model.guest?.company_name)
            bundle.putString("EXTRA_INFO", model.guest?.extra_info)
            bundle.putString("PHOTO", model.guest?.photo)
            bundle.putString("SLUG", model.guest?.slug)
            bundle.putString("NAME",model.guest?.name)
            bundle.putString("EMAIL", model.guest?.email)
            bundle.putString("ID_PROOF_PHOTO", model.guest?.id_proof)
            bundle.putString("ID_PROOF_DESC", model.guest?.id_proof_desc)
            bundle.putString("CHECK_IN_ID", model.id)
            bundle.putString("IS_AUTH_PERSON", model.guest?.is_auth_person)
            bundle.putString("UNITS_REQUIRED", model.unitsRequired)
            bundle.putString("PLAN_NAME", model.plan?.name)
            bundle.putString("TIME", finalTime)

            // The event keys are added only when an event exists. ACCESS_PERIOD is added only when
            // a plan exists, but ACCESS_PERIOD_UNIT is always put and is null without a plan.
            if (model.event != null) {
                bundle.putString("EVENT_NAME", model.event?.name)
                bundle.putString("EVENT_SCHEDULE", model.event?.schedule)
            }
            if (model.plan != null) {
                bundle.putInt("ACCESS_PERIOD", model.plan?.access_period!!)
            }
            bundle.putString("PERIOD_MULTIPLE", model.periodMultiple)
            bundle.putString("ACCESS_PERIOD_UNIT", model.plan?.access_period_unit)


            // The listener captures the Bundle built in this bind, so the opened screen gets the
            // values that were current when the row was last bound.
            itemView.setOnClickListener {

                itemView.context.run {
                    val intent =
                        Intent(itemView.context, GuestCheckOutActivity::class.java)
                    intent.putExtra("BUNDLE", bundle)
                    startActivity(intent)
                }
            }

        }

    }


}
