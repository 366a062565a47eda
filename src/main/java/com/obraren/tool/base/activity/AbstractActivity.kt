/*
 * Subclasses supply the binding and two setup hooks, and onCreate runs them in one fixed order, so
 * initView and initData can already use binding and the shown views.
 */
package com.obraren.tool.base.activity

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater

import androidx.viewbinding.ViewBinding

/**
 * Base screen: creates the view binding, shows its root, then sets up the views and the data.
 */
abstract class AbstractActivity<VB : ViewBinding> : Activity() {
    protected lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding is lateinit; reading it before this assignment throws.
        binding = createBinding(layoutInflater)
        setContentView(binding.root)
        initView()
        initData()
    }

    abstract fun createBinding(inflater: LayoutInflater): VB

    abstract fun initView()

    abstract fun initData()
}
