package com.lanravex.wallet.ui

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.velvitor.R
import com.lanravex.core.wallet.Wallet
import com.lanravex.wallet.Constants
import com.lanravex.wallet.service.CoinService

/**
 * Shown while there is no wallet: creates one, with one account of the supported coin.
 */
class IntroActivity : BaseWalletActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A wallet made meanwhile is never replaced.
        if (walletApplication.wallet != null) {
            finish()
            return
        }
        setContentView(R.layout.wallet_intro)
        findViewById<View>(R.id.wallet_intro_create).setOnClickListener {
            if (walletApplication.wallet == null) {
                walletApplication.setWallet(Wallet.create(Constants.SUPPORTED_COINS[0]))
                walletApplication.startBlockchainService(CoinService.ServiceMode.NORMAL)
            }
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
