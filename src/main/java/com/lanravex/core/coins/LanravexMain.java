package com.lanravex.core.coins;

import org.bitcoinj.params.MainNetParams;

/**
 * The LanraVex main network. Addresses start with "M", private keys are exported as WIF with
 * header 178, amounts have eight decimals.
 */
public class LanravexMain extends CoinType {
    private static LanravexMain instance;

    private LanravexMain() {
        super("LanraVex", "MFC", "lanravex", 8, new Params());
    }

    public static synchronized LanravexMain get() {
        if (instance == null) {
            instance = new LanravexMain();
        }
        return instance;
    }

    private static class Params extends MainNetParams {
        Params() {
            id = "com.lanravex.main";
            addressHeader = 50;
            p2shHeader = 55;
            dumpedPrivateKeyHeader = 128 + addressHeader;
            acceptableAddressCodes = new int[]{addressHeader, p2shHeader};
        }

        @Override
        public String getPaymentProtocolId() {
            return id;
        }
    }
}
