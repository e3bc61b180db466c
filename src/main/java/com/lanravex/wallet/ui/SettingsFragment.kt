/*
 * One button that starts CoinServiceImpl with RESET_WALLET. The service then resets each account
 * of the wallet, and coins found again are not reported as received.
 */
package com.lanravex.wallet.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.velvitor.R
import com.lanravex.wallet.service.CoinService
import com.lanravex.wallet.service.CoinServiceImpl

/**
 * The wallet's settings: fetching every account's transactions again from the network.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            Button(inflater.context).apply {
                setText(R.string.wallet_reset)
                setOnClickListener {
                    // Explicit intent carrying the action; with no activity the tap does nothing.
                    activity?.startService(Intent(CoinService.ACTION_RESET_WALLET, null, activity, CoinServiceImpl::class.java))
                }
            }
}
