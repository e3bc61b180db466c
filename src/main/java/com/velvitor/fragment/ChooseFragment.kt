/*
 * Mode picker for first start. Simple sets the mode at once. Wallet mode needs a wallet, so
 * without one it starts IntroActivity and sets walletChosen, and onResume finishes the choice once
 * the wallet exists. Registration goes through registerNodeRequest, whose success callback sets
 * WALLET mode.
 */
package com.velvitor.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.velvitor.Mode
import com.velvitor.R
import com.velvitor.VelviTorApplication
import com.velvitor.navigation.NavigationState
import com.lanravex.wallet.ui.IntroActivity

/**
 * Root screen in INIT mode: the user picks the simple mode or the wallet mode. The wallet mode
 * registers the node with the wallet's account first, creating the wallet if there is none.
 */
class ChooseFragment : ARegisterFragment() {

    /**
     * Lives only in memory; it stays true if the user returns without a wallet, so a later resume
     * that finds one still registers.
     */
    private var walletChosen = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_choose, container, false)
        view.findViewById<Button>(R.id.choose_simple).setOnClickListener { chooseMode(Mode.SIMPLE) }
        view.findViewById<Button>(R.id.choose_wallet).setOnClickListener {
            if ((activity!!.application as VelviTorApplication).wallet == null) {
                walletChosen = true
                startActivity(Intent(context, IntroActivity::class.java))
            } else {
                registerWallet()
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        NavigationState.putState(NavigationState.State.HOME)
        if (walletChosen && (activity!!.application as VelviTorApplication).wallet != null) {
            walletChosen = false
            registerWallet()
        }
    }

    private fun registerWallet() {
        // The first account's receive address is what gets registered.
        val account = (activity!!.application as VelviTorApplication).wallet!!.allAccounts[0]
        registerNodeRequest(context!!, null, account.receiveAddress.toString(), true,
                { chooseMode(Mode.WALLET) }, { showError(it) })
    }

    private fun chooseMode(mode: Mode) {
        // Does nothing when the fragment is detached, for example when a callback arrives after
        // the user left; otherwise it sets the mode and swaps in HomeFragment under the tag root.
        activity?.let {
            (it.application as VelviTorApplication).mode = mode
            it.supportFragmentManager.beginTransaction().replace(R.id.content, HomeFragment(), "root").commit()
        }
    }
}
