package com.lanravex.wallet.service;

/**
 * The actions CoinServiceImpl is started with; "account_id" names the account where one is needed.
 */
public interface CoinService {
    String ACTION_CONNECT_COIN = "com.lanravex.wallet.CONNECT_COIN";
    String ACTION_CONNECT_ALL_COIN = "com.lanravex.wallet.CONNECT_ALL_COIN";
    String ACTION_RESET_ACCOUNT = "com.lanravex.wallet.RESET_ACCOUNT";
    String ACTION_RESET_WALLET = "com.lanravex.wallet.RESET_WALLET";
    String ACTION_CANCEL_COINS_RECEIVED = "com.lanravex.wallet.CANCEL_COINS_RECEIVED";

    enum ServiceMode {
        NORMAL,
        /** Also removes the notification of received coins, as when the wallet is on screen. */
        CANCEL_COINS_RECEIVED
    }
}
