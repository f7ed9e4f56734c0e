package com.pridenex.hynzz.addapp.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.pridenex.hynzz.addapp.fragments.AgreementFragment
import com.pridenex.hynzz.addapp.fragments.AimingFragment
import com.pridenex.hynzz.addapp.fragments.AnnouncementFragment
import com.pridenex.hynzz.addapp.fragments.BeautificationFragment
import com.pridenex.hynzz.addapp.fragments.ScreenRecordFragment
import com.pridenex.hynzz.addapp.fragments.StrategyFragment

class FeaturesPagerAdapter(private val fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    
    /**
     * Page order follows this list: position 0 is screen recording and 5 is the agreement page.
     * createFragment builds a new page of the same class each time the pager asks.
     */
    private val fragments: List<Fragment> = listOf(
        ScreenRecordFragment(),
        AimingFragment(),
        BeautificationFragment(),
        StrategyFragment(),
        AnnouncementFragment(),
        AgreementFragment()
    )

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment {
        return fragments[position].javaClass.getDeclaredConstructor().newInstance()
    }
    
    /**
     * Returns the page that the pager holds for that position, one restored after recreation
     * included, or this list's instance while the pager has not created that page.
     */
    fun getFragment(position: Int): Fragment {
        return fragmentActivity.supportFragmentManager.findFragmentByTag("f${getItemId(position)}") ?: fragments[position]
    }
}
