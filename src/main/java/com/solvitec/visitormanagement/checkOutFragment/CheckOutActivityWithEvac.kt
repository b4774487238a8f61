/*
 * Screen that hosts two swipeable tabs in one ViewPager: a list of checked-in members and an
 * evacuation-management page. onCreate first fixes the orientation and status-bar look, then
 * inflates the layout, sets up the toolbar whose back arrow closes the screen, and then fills the
 * pager. The order matters because the toolbar and the pager can only be found after
 * setContentView.
 */
package com.solvitec.visitormanagement.checkOutFragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.helper.CheckScreenSize

class CheckOutActivityWithEvac : AppCompatActivity() {

    private lateinit var toolbar : Toolbar
    private lateinit var viewPagerAdapter: ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only devices whose screen size is reported as "normal" are locked to portrait; other
        // sizes may rotate.
        if (CheckScreenSize.getSizeName(this@CheckOutActivityWithEvac) == "normal"){
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Above API 23, the status bar gets dark icons on a light background. On API 21 to 23
        // (including 23 itself, since the test above is strictly greater), a fixed status-bar
        // colour is used instead.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this@CheckOutActivityWithEvac, R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_check_out_with_evac)
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Check Out"
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black)
        // The navigation arrow closes this activity rather than going up a stack of screens.
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<ViewPager>(R.id.view_pager_client)?.setCurrentItem(0)
        setupViewPager()

    }


    /**
     * Tab order follows the order of addFragment calls: position 0 is the checked-in list,
     * position 1 is evacuation management.
     */
    private fun setupViewPager() {
        viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        viewPagerAdapter.addFragment(CheckedInMembersFragment(), "Checked In ")
        viewPagerAdapter.addFragment(EvacMangementFragment(), "Evac Management")
        findViewById<ViewPager>(R.id.view_pager_client)?.adapter = viewPagerAdapter
    }


    }
