package com.pridenex.hynzz.base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import java.lang.reflect.ParameterizedType

/**
 * Sets contentLayoutId as the content, binds it through the static bind(View) of the binding
 * class B given by the subclass, then calls initView and initData in that order.
 */
abstract class EngineActivity<B : Any>(private val contentLayoutId: Int) : FragmentActivity() {

    lateinit var binding: B

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayoutId)
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val bindingClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        @Suppress("UNCHECKED_CAST")
        binding = bindingClass.getMethod("bind", View::class.java).invoke(null, root) as B
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()

    fun requireActivity(): FragmentActivity = this
}
