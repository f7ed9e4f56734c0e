/*
 * Shows crosshair settings: size and transparency sliders echo their value into labels, four shape
 * buttons mark the chosen one, and a color label shows a toast. Nothing chosen here is saved or
 * passed on, so the only state is each view's own progress and background. onViewCreated binds
 * every lateinit view in initViews before setupClickListeners attaches listeners, because the
 * listeners read those fields and would throw if run first.
 */
package com.pridenex.hynzz.addapp.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.pridenex.hynzz.R

class AimingFragment : Fragment() {
    private lateinit var seekBarCrosshairSize: SeekBar
    private lateinit var tvCrosshairSize: TextView
    private lateinit var btnCrosshair1: Button
    private lateinit var btnCrosshair2: Button
    private lateinit var btnCrosshair3: Button
    private lateinit var btnCrosshair4: Button
    private lateinit var tvCrosshairColor: TextView
    private lateinit var seekBarCrosshairTransparency: SeekBar
    private lateinit var tvCrosshairTransparency: TextView
    private lateinit var seekBarCrosshairX: SeekBar
    private lateinit var seekBarCrosshairY: SeekBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_aiming, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        setupClickListeners()
    }

    private fun initViews(view: View) {
        seekBarCrosshairSize = view.findViewById(R.id.seekBarCrosshairSize)
        tvCrosshairSize = view.findViewById(R.id.tvCrosshairSize)
        btnCrosshair1 = view.findViewById(R.id.btnCrosshair1)
        btnCrosshair2 = view.findViewById(R.id.btnCrosshair2)
        btnCrosshair3 = view.findViewById(R.id.btnCrosshair3)
        btnCrosshair4 = view.findViewById(R.id.btnCrosshair4)
        tvCrosshairColor = view.findViewById(R.id.tvCrosshairColor)
        seekBarCrosshairTransparency = view.findViewById(R.id.seekBarCrosshairTransparency)
        tvCrosshairTransparency = view.findViewById(R.id.tvCrosshairTransparency)
        seekBarCrosshairX = view.findViewById(R.id.seekBarCrosshairX)
        seekBarCrosshairY = view.findViewById(R.id.seekBarCrosshairY)
    }

    private fun setupClickListeners() {
        seekBarCrosshairSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The label echoes the raw progress, so progress 24 reads "24px". fromUser is not
                // checked, so programmatic changes update it too. Attaching the listener does not
                // fire it, so the label keeps its layout text until the first change.
                tvCrosshairSize.text = "${progress}px"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        seekBarCrosshairTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Same echo with a percent sign: progress 70 shows "70%". The value is not turned
                // into any alpha here.
                tvCrosshairTransparency.text = "${progress}%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // The numbers 1 to 4 match the button order used by selectCrosshair's reset list and its
        // when branches.
        btnCrosshair1.setOnClickListener { selectCrosshair(1) }
        btnCrosshair2.setOnClickListener { selectCrosshair(2) }
        btnCrosshair3.setOnClickListener { selectCrosshair(3) }
        btnCrosshair4.setOnClickListener { selectCrosshair(4) }

        // The color label only shows a toast, and no color is picked or applied.
        tvCrosshairColor.setOnClickListener { Toast.makeText(context, "选择准星颜色", Toast.LENGTH_SHORT).show() }
    }

    private fun selectCrosshair(type: Int) {
        // 重置所有按钮颜色
        val buttons = listOf(btnCrosshair1, btnCrosshair2, btnCrosshair3, btnCrosshair4)
        // Every button gets the blue drawable back first, so only the newest selection stays
        // highlighted. Without this, earlier picks would stay dark.
        buttons.forEach { it.setBackgroundResource(R.drawable.btn_bg_blue) }

        // 高亮选中的按钮
        when (type) {
            // setBackgroundColor replaces the drawable with a flat opaque dark gray, so the chosen
            // button loses the blue drawable until the next reset restores it.
            1 -> btnCrosshair1.setBackgroundColor(Color.parseColor("#FF404040"))
            2 -> btnCrosshair2.setBackgroundColor(Color.parseColor("#FF404040"))
            3 -> btnCrosshair3.setBackgroundColor(Color.parseColor("#FF404040"))
            4 -> btnCrosshair4.setBackgroundColor(Color.parseColor("#FF404040"))
        }
        // The toast reports the chosen number, for example "选择准星形状: 3" after tapping the third
        // button.
        Toast.makeText(context, "选择准星形状: $type", Toast.LENGTH_SHORT).show()
    }
}
