package com.lanravex.core.coins;

import com.lanravex.core.wallet.AbstractAddress;

import org.bitcoinj.core.Address;

/**
 * A base58 pay-to-key-hash or pay-to-script-hash address of a coin type, usable as a bitcoinj
 * address when building transactions.
 */
public class CoinAddress extends Address implements AbstractAddress {
    private final CoinType type;

    CoinAddress(CoinType type, int version, byte[] hash160) {
        super(type.getNetworkParameters(), version, hash160);
        this.type = type;
    }

    @Override
    public CoinType getType() {
        return type;
    }
}
