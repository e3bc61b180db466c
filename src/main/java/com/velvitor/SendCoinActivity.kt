package com.velvitor

import android.os.Bundle
import com.velvitor.navigation.NavigationState
import com.lanravex.wallet.ui.BaseWalletActivity

class SendCoinActivity : BaseWalletActivity() {

    private val navigationState = NavigationState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores the incoming URI with a fixed label appended, then closes without showing a
        // screen.
        navigationState.putState(NavigationState.State.MAKE_PAYMENT, intent.dataString + "&label=Перевод")

        finish();
    }
}
