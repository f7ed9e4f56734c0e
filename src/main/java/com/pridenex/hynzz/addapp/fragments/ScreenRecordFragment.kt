/*
 * Inflates fragment_screen_record without attaching it, so the fragment manager adds the view to
 * the container; the fragment keeps no state and has no other behaviour.
 */
package com.pridenex.hynzz.addapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.pridenex.hynzz.R

/**
 * Screen recording page, which shows only its title.
 */
class ScreenRecordFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_screen_record, container, false)
    }
}
