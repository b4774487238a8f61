/*
 * Runs one step of a guest booking flow: the user picks a plan from a bottom sheet, sets a unit
 * count with plus and minus buttons, and taps one of twelve duration cards in a horizontal list.
 * Each choice is written into bundleDataToPass under the keys SOURCE, UNITS_REQUIRED, PLAN_ID and
 * PERIOD_MULTIPLE. The next button hands that bundle to the host activity through
 * OnDataPassInterface and posts an EventBus message, while the previous button only posts a
 * message. The chosen plan's name, period and unit are saved to the SELECTED_PLANS preferences, so
 * each new view rebuilds the label and duration cards from them. Labels switch on the
 * isbhawanGuest flag read from AppUrlSession.
 */
package com.solvitec.visitormanagement.newGuest

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CustomTypeface
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.planFragment.PlanBottomSheetFragment
import com.solvitec.visitormanagement.planFragment.PlanDurationAdapter
import com.solvitec.visitormanagement.planFragment.PlanDurationModel
import com.solvitec.visitormanagement.planFragment.PlanModelInBottomSheet
import com.solvitec.visitormanagement.session.AppUrlSession

import org.greenrobot.eventbus.EventBus

/**
 * Implements PassSelectedItem so that the bottom sheet, which gets this fragment as its target,
 * can report the chosen plan through selectedItem.
 */
class PlansFragment : Fragment(), View.OnClickListener,
    PlanBottomSheetFragment.PassSelectedItem {

    /**
     * elapsedRealtime of the last accepted tap on the previous button; the starting value of 0
     * lets the first tap through.
     */
    private var mLastClickTime: Long = 0

    private lateinit var customTypeface: CustomTypeface

    private lateinit var inputMethodManager: InputMethodManager

    private lateinit var rootLayout: FrameLayout

    private var baseURL = ""
    private var token = ""

    private lateinit var recyclerView: RecyclerView

    private lateinit var nextButton: RelativeLayout
    private lateinit var prevButton: RelativeLayout

    /**
     * Set in onAttach from the host context and stays null until then, so passData is skipped if
     * it was never set.
     */
    private var onDataPassInterFace: OnDataPassInterface? = null

    /**
     * Number of units requested; it starts at 1, and the minus button never takes it below 1.
     */
    private var counter: Int = 1
    /**
     * Upper bound for counter, taken from the selected plan; 0 means incrementCounter applies no
     * cap.
     */
    private var numberOfEnabledResource: Int = 0

    private lateinit var btnMinus: Button
    private lateinit var btnPlus: Button
    private lateinit var txtCounter: TextView

    private var choosePlanRelativeLayout: RelativeLayout? = null
    private lateinit var tvSelectedPlanName: TextView

    /**
     * Replaced by a new Bundle in init, so each new view starts with only the keys added from then
     * on.
     */
    private var bundleDataToPass = Bundle()

    private lateinit var tvPrevious: TextView
    private lateinit var tvNext: TextView
    private lateinit var ivPrevious: ImageView
    private lateinit var ivNext: ImageView

    private lateinit var planDurationAdapter: PlanDurationAdapter
    private lateinit var planDurationList: ArrayList<PlanDurationModel>

    private lateinit var tvChoosePlan: TextView

    private lateinit var tvEmptyPlanTxt: TextView
    private lateinit var tvPlanHeadingTxt: TextView

    private lateinit var bookingDurationLinearLayout: LinearLayout

    /**
     * Holds the flag as a string and is compared against "true"; any other value takes the
     * non-room labels.
     */
    private var isBhavan: String = ""

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): PlansFragment {
            val args = Bundle()
            args.putString("DATE", bundle.getString("DATE"))
            val fragment = PlansFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_plans, container, false)
        // Must run before the listeners below, because it assigns the lateinit views they use;
        // reading one earlier throws UninitializedPropertyAccessException.
        init(view)

        choosePlanRelativeLayout?.setOnClickListener(this)
        btnMinus.setOnClickListener(this)
        btnPlus.setOnClickListener(this)

        // Added after init, because init replaces the bundle and would discard this key.
        bundleDataToPass.putString("SOURCE", "PLANS_FRAGMENT")

        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Passes the same live bundle each time, so PLAN_ID or PERIOD_MULTIPLE are absent
                // if no plan was chosen or no card tapped.
                onDataPassInterFace?.passData(bundleDataToPass)
                EventBus.getDefault()
                    .post(Events.ActivityMessage("PLANS_FRAGMENT", 1))
            }

        })

        prevButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Ignore repeated taps within a second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                EventBus.getDefault()
                    .post(
                        Events.ActivityMessage(
                            "PLANS_FRAGMENT_PREV",
                            1
                        )
                    )
            }

        })

        recyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // The list must exist before getSharedPreference, which clears and refills it.
        planDurationList = ArrayList()

        // If restoring fails, the stack trace is printed and the view is still returned with the
        // labels set by init.
        try {
            getSharedPreference()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view
    }

    private fun init(view: View) {

        bundleDataToPass = Bundle()

        recyclerView = view.findViewById(R.id.recyclerView)
        rootLayout = view.findViewById(R.id.root_view)

        val userSession = UserSessions(context)
        val user = userSession.userDetails
        val key = user["key"]

        // The token stays empty when no key is stored for the user; otherwise it becomes "Token "
        // followed by the key.
        if (key != null) {
            token = "Token $key"
        }

        val urlClass = URLClass(context)
        baseURL = urlClass.appUrl()

        inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager

        choosePlanRelativeLayout = view.findViewById(R.id.choose_plan_relative_layout)
        tvSelectedPlanName = view.findViewById(R.id.tv_selected_plan)
        btnMinus = view.findViewById(R.id.btn_minus)
        btnPlus = view.findViewById(R.id.btn_plus)
        txtCounter = view.findViewById(R.id.txt_counter)

        btnMinus.text = "-"
        btnPlus.text = "+"
        nextButton = view.findViewById(R.id.next_button)
        prevButton = view.findViewById(R.id.prev_button)

        tvPrevious = view.findViewById(R.id.tv_previous)
        tvNext = view.findViewById(R.id.tv_next)
        ivPrevious = view.findViewById(R.id.iv_previous)
        ivNext = view.findViewById(R.id.iv_skip)

        // The arrows and texts of both nav buttons are tinted the same green.
        ivPrevious.setColorFilter(
            ContextCompat.getColor(context!!, R.color.colorGreen),
            PorterDuff.Mode.SRC_IN
        )

        tvPrevious.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))

        ivNext.setColorFilter(
            ContextCompat.getColor(context!!, R.color.colorGreen),
            PorterDuff.Mode.SRC_IN
        )
        tvNext.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))

        tvChoosePlan = view.findViewById(R.id.tv_choose_plan)

        customTypeface = CustomTypeface(context)

        customTypeface.setTypefaceMedium(tvChoosePlan)

        val tvBookingDurationTxt = view.findViewById<TextView>(R.id.tv_booking_duration)
        val tvUnitsTxt = view.findViewById<TextView>(R.id.tv_units)

        customTypeface.setTypefaceMedium(tvBookingDurationTxt)
        customTypeface.setTypefaceRegular(tvUnitsTxt)

        tvEmptyPlanTxt = view.findViewById(R.id.tv_choose_room)

        // The empty-plan text shows until a plan is restored or chosen.
        tvEmptyPlanTxt.visibility = View.VISIBLE

        tvPlanHeadingTxt = view.findViewById(R.id.tv_plan_txt)

        bookingDurationLinearLayout = view.findViewById(R.id.booking_duration_linear_layout)

        val appUrlSession = AppUrlSession(context)
        val appUrlDetails = appUrlSession.appUrlStatus

        isBhavan = appUrlDetails["isbhawanGuest"].toString()

        if (isBhavan == "true") {
            tvUnitsTxt.text = getString(R.string.txtHowManyPeople)
            tvChoosePlan.text = getString(R.string.txtSelectRoom)
            tvSelectedPlanName.text = getString(R.string.txtSelectARoom)
            tvPlanHeadingTxt.text = getString(R.string.txtPlans)
        } else {
            tvUnitsTxt.text = getString(R.string.txtNumberOfSeats)
            // The booking duration row is shown only when isBhavan is "true".
            bookingDurationLinearLayout.visibility = View.GONE
            tvPlanHeadingTxt.text = getString(R.string.txtPlanHeadingWhenIsBhavanFalse)
        }

        // Seeds the bundle with "1" so UNITS_REQUIRED is present even if the counter is never
        // touched.
        bundleDataToPass.putString("UNITS_REQUIRED", counter.toString())
    }

    override fun onClick(v: View?) {

        // A null view gives a null id, which matches no branch.
        when (v?.id) {

            R.id.choose_plan_relative_layout -> {
                showPlanSheet()
            }

            R.id.btn_minus -> {
                // At 1 nothing changes except redrawing the text, which keeps the floor at 1.
                if (counter == 1)
                else
                    decrementCounter()
                txtCounter.text = counter.toString()
            }

            R.id.btn_plus -> {
                incrementCounter()
            }
        }

    }

    override fun onAttach(context: Context) {
        // Throws ClassCastException if the host activity does not implement OnDataPassInterface.
        onDataPassInterFace = context as OnDataPassInterface
        super.onAttach(context)
    }

    private fun showPlanSheet() {
        val fm = fragmentManager
        val popUpBottomSheet = PlanBottomSheetFragment()
        val args = Bundle()
        args.putString("SOURCE", "CHOOSE_PLANS")
        popUpBottomSheet.arguments = args
        // Registers this fragment as the sheet's target with request code 300; the sheet is shown
        // under the tag "f" only when a fragment manager exists.
        popUpBottomSheet.setTargetFragment(this@PlansFragment, 300)
        if (fm != null) {
            popUpBottomSheet.show(fm, "f")
        }
    }

    /**
     * With a cap of 3, counter stops at 3 and further taps change nothing. With a cap of 0, it
     * grows without bound. The text and bundle are updated only when the count changes.
     */
    private fun incrementCounter() {
        if (numberOfEnabledResource != 0) {
            if (counter < numberOfEnabledResource) {
                counter++
                txtCounter.text = counter.toString()
                bundleDataToPass.putString("UNITS_REQUIRED", counter.toString())
            }
        } else {
            counter++
            txtCounter.text = counter.toString()
            bundleDataToPass.putString("UNITS_REQUIRED", counter.toString())
        }
    }

    private fun decrementCounter() {
        counter--
        txtCounter.text = counter.toString()
        bundleDataToPass.putString("UNITS_REQUIRED", counter.toString())
    }

    /**
     * Shows a label such as "Basic (Duration: 3 days)", sets the unit cap and resets the count. It
     * then rebuilds the twelve duration cards, saves the plan for later views and stores PLAN_ID
     * in the bundle.
     */
    override fun selectedItem(planModelInBottomSheet: PlanModelInBottomSheet.Results) {
        super.selectedItem(planModelInBottomSheet)

        val duration =
            "${planModelInBottomSheet.access_period} ${planModelInBottomSheet.access_period_unit}"
        val planNameWithDuration = planModelInBottomSheet.name + " (Duration: $duration)"

        tvSelectedPlanName.text = planNameWithDuration

        tvSelectedPlanName.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))

        if (isBhavan == "true") {
            tvChoosePlan.text = getString(R.string.txtSelectedRoom)
        } else {
            tvChoosePlan.text = getString(R.string.txtSelectedPlan)
        }

        numberOfEnabledResource = planModelInBottomSheet.number_of_enabled_resources
        // The count is reset because the old count may exceed the new plan's cap.
        counter = 1
        txtCounter.text = counter.toString()
        bundleDataToPass.putString("UNITS_REQUIRED", counter.toString())

        planDurationList.clear()

        // Each card shows a multiple of the plan's period, with the unit carried in the image
        // field. A period of 3 gives cards 3, 6, 9 and so on up to 36.
        for (i in 1..12) {

            val accessPeriodMultiple = planModelInBottomSheet.access_period * i

            val planDurationModel = PlanDurationModel()
            planDurationModel.name = accessPeriodMultiple.toString()
            planDurationModel.image = planModelInBottomSheet.access_period_unit
            planDurationModel.differentiatingLayoutValue = 0

            planDurationList.add(planDurationModel)
        }

        // Saves the fields that getSharedPreference reads back on the next view; apply commits in
        // memory at once and writes to disk in the background.
        val selectedPlansSP = context?.getSharedPreferences("SELECTED_PLANS", Context.MODE_PRIVATE)
        val editor = selectedPlansSP?.edit()
        editor?.putString("PLAN_NAME", planNameWithDuration)
        editor?.putInt("PLAN_DURATION", planModelInBottomSheet.access_period)
        editor?.putString("PLAN_UNIT", planModelInBottomSheet.access_period_unit)
        editor?.apply()

        // The loop above always adds twelve items, so this takes the branch that hides the empty
        // text.
        if (planDurationList.size == 0) {
            tvEmptyPlanTxt.visibility = View.VISIBLE
        } else {
            tvEmptyPlanTxt.visibility = View.GONE
        }

        val onCardItemClickListener = object : PlanDurationAdapter.OnCardItemClickListener {
            override fun onItemClick(periodMultiple: String?, targetItem: Bundle) {
                // periodMultiple is the tapped card's one-based position, the multiple of the
                // plan's period: the card "6" of a 3-day plan gives "2". It is sent as a string.
                bundleDataToPass.putString("PERIOD_MULTIPLE", periodMultiple)
            }
        }

        planDurationAdapter = PlanDurationAdapter(planDurationList, onCardItemClickListener)

        recyclerView.adapter = planDurationAdapter

        // The plan id is stored as a string, like every other value in the bundle.
        bundleDataToPass.putString("PLAN_ID", planModelInBottomSheet.id.toString())
    }

    /**
     * Rebuilds the selected-plan label and duration cards from saved preferences. It does not
     * restore PLAN_ID or the unit cap, so numberOfEnabledResource stays 0 and the count has no cap
     * until a plan is chosen again.
     */
    private fun getSharedPreference() {
        val selectedPlansSP = context?.getSharedPreferences("SELECTED_PLANS", Context.MODE_PRIVATE)
        if (selectedPlansSP != null) {
            val planName = selectedPlansSP.getString("PLAN_NAME", null)
            val selectedPlanDuration = selectedPlansSP.getInt("PLAN_DURATION", 0)
            val selectedPlanUnit = selectedPlansSP.getString("PLAN_UNIT", null)

            // With no saved name, the empty text stays visible and the label keeps its default.
            if (planName != null) {
                tvEmptyPlanTxt.visibility = View.GONE
                tvSelectedPlanName.text = planName

                tvSelectedPlanName.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.colorGreen
                    )
                )

                if (isBhavan == "true") {
                    tvChoosePlan.text = getString(R.string.txtSelectedRoom)
                } else {
                    tvChoosePlan.text = getString(R.string.txtSelectedPlan)
                }
            }

            // The count always restarts at 1 on a new view, whatever was chosen before.
            counter = 1
            txtCounter.text = counter.toString()
            bundleDataToPass.putString("UNITS_REQUIRED", counter.toString())

            planDurationList.clear()

            // Cards are built only when both a non-zero period and a unit were saved; otherwise
            // the adapter receives an empty list.
            if (selectedPlanDuration != 0 && selectedPlanUnit != null) {

                for (i in 1..12) {

                    val accessPeriodMultiple = selectedPlanDuration * i

                    val planDurationModel = PlanDurationModel()
                    planDurationModel.name = accessPeriodMultiple.toString()
                    planDurationModel.image = selectedPlanUnit
                    planDurationModel.differentiatingLayoutValue = 0

                    planDurationList.add(planDurationModel)
                }
            }

            // Records the tapped card the same way as the listener in selectedItem.
            val onCardItemClickListener = object : PlanDurationAdapter.OnCardItemClickListener {
                override fun onItemClick(periodMultiple: String?, targetItem: Bundle) {
                    bundleDataToPass.putString("PERIOD_MULTIPLE", periodMultiple)
                }
            }

            planDurationAdapter = PlanDurationAdapter(planDurationList, onCardItemClickListener)

            recyclerView.adapter = planDurationAdapter
        }
    }
}
