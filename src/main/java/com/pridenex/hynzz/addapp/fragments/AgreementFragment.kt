/*
 * Shows the agreement page, where each of four buttons (user agreement, privacy policy, feedback,
 * about us) only shows a short toast with its label. onViewCreated fills the lateinit view fields
 * in initViews before setupClickListeners reads them, since reading one earlier throws
 * UninitializedPropertyAccessException.
 */
package com.pridenex.hynzz.addapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.pridenex.hynzz.R

class AgreementFragment : Fragment() {
    private lateinit var btnUserAgreement: View
    private lateinit var btnPrivacyPolicy: View
    private lateinit var btnFeedback: View
    private lateinit var btnAboutUs: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_agreement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        setupClickListeners()
    }

    private fun initViews(view: View) {
        btnUserAgreement = view.findViewById(R.id.btnUserAgreement)
        btnPrivacyPolicy = view.findViewById(R.id.btnPrivacyPolicy)
        btnFeedback = view.findViewById(R.id.btnFeedback)
        btnAboutUs = view.findViewById(R.id.btnAboutUs)
    }

    private fun setupClickListeners() {
        // The toast text is a fixed label, and no page is opened and nothing is stored.
        btnUserAgreement.setOnClickListener { Toast.makeText(context, "用户协议", Toast.LENGTH_SHORT).show() }
        btnPrivacyPolicy.setOnClickListener { Toast.makeText(context, "隐私政策", Toast.LENGTH_SHORT).show() }
        btnFeedback.setOnClickListener { Toast.makeText(context, "意见反馈", Toast.LENGTH_SHORT).show() }
        btnAboutUs.setOnClickListener { Toast.makeText(context, "关于我们", Toast.LENGTH_SHORT).show() }
    }
}
