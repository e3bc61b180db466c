/*
 * Holds app-wide constants: the coins offered, the wallet file name and the intent extra keys.
 */
package com.lanravex.wallet;

import com.lanravex.core.coins.CoinType;
import com.lanravex.core.coins.LanravexMain;

import java.util.Collections;
import java.util.List;

public class Constants {
    /** The coins this app can hold and pay with. */
    public static final List<CoinType> SUPPORTED_COINS = Collections.<CoinType>singletonList(LanravexMain.get());

    public static final String WALLET_FILENAME = "wallet.json";
    public static final String ARG_ACCOUNT_ID = "account_id";
    /**
     * This is the key of the extra that holds the payment URI ActivitySend opens with.
     */
    public static final String ARG_URI = "test_wallet";
}
