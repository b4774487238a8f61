/*
 * Backs a ViewPager with fragments added in order through addFragment, with titles kept in a
 * parallel list so position n maps to both. The FragmentManager may hand back existing fragments
 * instead of new ones, so instantiateItem records the tag of each fragment it returns, and
 * getFragment later resolves that tag to the live instance.
 */
package com.solvitec.visitormanagement.checkOutFragment

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList
import java.util.HashMap

class ViewPagerAdapter(private val fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()
    private val mFragmentTags = HashMap<Int, String>()

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * Count and titles are read from these lists, so fragments should be added before the adapter
     * is attached to the pager.
     */
    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }


    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val obj = super.instantiateItem(container, position)
        if (obj is Fragment) {
            // record the fragment tag here.
            val tag = obj.tag
            mFragmentTags[position] = tag.toString()
        }

        return obj
    }

    /**
     * Returns null for any position that has not been instantiated yet, because no tag is stored
     * for it.
     */
    fun getFragment(position: Int): Fragment? {
        val tag = mFragmentTags[position]
        return if (tag == null) null else fragmentManager.findFragmentByTag(tag)
    }

}
