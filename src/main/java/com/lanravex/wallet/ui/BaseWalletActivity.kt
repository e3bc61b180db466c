/*
 * Base activity whose walletApplication property casts the application to WalletApplication for
 * the subclass screens.
 */
package com.lanravex.wallet.ui

import android.support.v7.app.AppCompatActivity

import com.lanravex.wallet.WalletApplication

/**
 * Base of the wallet's screens.
 */
open class BaseWalletActivity : AppCompatActivity() {
    val walletApplication: WalletApplication
        get() = application as WalletApplication
}
