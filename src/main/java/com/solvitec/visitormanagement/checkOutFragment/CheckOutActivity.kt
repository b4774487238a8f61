/*
 * Check-out screen with only the checked-in members list. onCreate locks normal-size screens to
 * portrait, styles the status bar by API level and reuses the activity_check_out_with_evac layout.
 * It fills that layout's ViewPager with a single CheckedInMembersFragment page, and the toolbar's
 * back arrow finishes the activity.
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

/**
 * Check-out list for locations without evacuation management: the CheckOutActivityWithEvac screen
 * with only the checked-in members page. The "SOURCE" extra is not read.
 */
class CheckOutActivity : AppCompatActivity() {

    private lateinit var toolbar : Toolbar
    private lateinit var viewPagerAdapter: ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (CheckScreenSize.getSizeName(this@CheckOutActivity) == "normal"){
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // From API 24 the light-status-bar flag gives dark icons; on API 21 to 23 a status bar
        // color is set instead; below API 21 nothing changes.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this@CheckOutActivity, R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_check_out_with_evac)
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Check Out"
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black)
        toolbar.setNavigationOnClickListener { finish() }

        viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        viewPagerAdapter.addFragment(CheckedInMembersFragment(), "Checked In ")
        // If the layout has no view with this id, the ?. call leaves the screen without pages.
        findViewById<ViewPager>(R.id.view_pager_client)?.adapter = viewPagerAdapter
    }
}
