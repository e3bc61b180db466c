package com.lanravex.core.wallet;

import com.lanravex.core.coins.CoinType;

/**
 * An address of one coin type; toString() gives its text form.
 */
public interface AbstractAddress {
    CoinType getType();
}
