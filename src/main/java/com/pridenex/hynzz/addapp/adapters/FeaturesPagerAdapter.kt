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

class FeaturesPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    
    /**
     * Page order follows this list: position 0 is screen recording and 5 is the agreement page.
     * These instances are built once per adapter.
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
        return fragments[position]
    }
    
    /**
     * Returns the same instance that createFragment gives for that position.
     */
    fun getFragment(position: Int): Fragment {
        return fragments[position]
    }
}
