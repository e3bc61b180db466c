package com.velvitor.fragment.messenger.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import com.velvitor.R
import com.velvitor.vnn.SimpleVnnProvider
import com.velvitor.vnn.client.VnnClient
import com.velvitor.vnn.client.VpnProvider

/**
 * Chooses the VNN mode (this app or the whole device) and turns the VNN on or off through the
 * provider. Without a subscription certificate it does not connect and says why.
 */
class VnnModeDialog : BaseMFDialog() {

    private var provider: SimpleVnnProvider? = null
    private var hasSubscription = false

    fun init(provider: SimpleVnnProvider, hasSubscription: Boolean) {
        this.provider = provider
        this.hasSubscription = hasSubscription
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.vnn_mode_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mode = view.findViewById<RadioGroup>(R.id.vnn_mode)
        mode.check(if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_ALL) R.id.vnn_mode_all else R.id.vnn_mode_app)
        mode.setOnCheckedChangeListener { _, checkedId ->
            VnnClient.vnnMode.value = if (checkedId == R.id.vnn_mode_all) VnnClient.Companion.VNNMode.VNN_ALL
            else VnnClient.Companion.VNNMode.VNN_APP
        }

        val on = view.findViewById<Button>(R.id.vnn_on)
        view.findViewById<TextView>(R.id.vnn_message).visibility = if (hasSubscription) View.GONE else View.VISIBLE
        on.isEnabled = hasSubscription
        on.setOnClickListener {
            // The purchase check: only a subscription certificate lets the VNN connect. A running
            // VNN reconnects, so a changed mode takes effect.
            if (hasSubscription) {
                if (VpnProvider.holder.isConnected) provider?.reconnect() else provider?.start()
            }
        }
        view.findViewById<Button>(R.id.vnn_off).setOnClickListener {
            provider?.stop()
        }
    }
}
