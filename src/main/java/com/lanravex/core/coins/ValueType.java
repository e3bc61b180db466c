package com.lanravex.core.coins;

/**
 * The unit a {@link Value} is counted in: amounts are whole multiples of 10^-unitExponent.
 */
public interface ValueType {
    String getName();

    String getSymbol();

    int getUnitExponent();
}
