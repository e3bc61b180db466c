package com.velvitor

import android.os.Bundle
import com.velvitor.navigation.NavigationState
import com.lanravex.wallet.ui.BaseWalletActivity

class SendCoinActivity : BaseWalletActivity() {

    private val navigationState = NavigationState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores the incoming URI with a fixed label added to its query, then closes without
        // showing a screen. Without a URI nothing is stored.
        intent.dataString?.let {
            navigationState.putState(NavigationState.State.MAKE_PAYMENT, it + (if (it.contains('?')) "&" else "?") + "label=Перевод")
        }

        finish()
    }
}
