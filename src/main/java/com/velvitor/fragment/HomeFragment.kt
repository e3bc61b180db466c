/*
 * Shows the work-mode text from the activity-scoped WorkModeViewModel, so it shares the value with
 * other fragments of the same activity, and an icon for the VNN state.
 */
package com.velvitor.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velvitor.R
import com.velvitor.fragment.payment.viewmodel.WorkModeViewModel
import com.velvitor.navigation.NavigationState
import com.velvitor.vnn.client.VnnClient

/**
 * Root screen of a chosen mode: the VNN state and its work-mode label.
 */
class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val workModeModel = ViewModelProviders.of(activity!!).get(WorkModeViewModel::class.java)
        workModeModel.workMode.observe(this, Observer<String> {
            view.findViewById<TextView>(R.id.home_work_mode).text = it
        })
        // The icon is recomputed only when vnnState emits; vnnMode is read at that moment, not
        // observed.
        VnnClient.vnnState.observe(this, Observer<VnnClient.Companion.VNNState> {
            // VNN_ON is yellow in VNN_APP mode and green otherwise, VNN_ERROR is red, and every
            // other state, null included, falls to blue.
            val icon = when (it) {
                VnnClient.Companion.VNNState.VNN_ON ->
                    if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_APP) R.drawable.ic_mf_yellow else R.drawable.ic_mf_green
                VnnClient.Companion.VNNState.VNN_ERROR -> R.drawable.ic_mf_red
                else -> R.drawable.ic_mf_blue
            }
            view.findViewById<ImageView>(R.id.home_vnn_state).setImageResource(icon)
        })
    }

    override fun onResume() {
        super.onResume()
        // Reports HOME so navigation reflects this screen each time it returns to the foreground.
        NavigationState.putState(NavigationState.State.HOME)
    }
}
