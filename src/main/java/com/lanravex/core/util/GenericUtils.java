/*
 * Looks up coin types from the single list of known coins. One method finds types by address
 * format and the other by URI scheme. URI parsing, wallet loading and key import all go through
 * this list.
 */
package com.lanravex.core.util;

import com.lanravex.core.coins.CoinType;
import com.lanravex.core.coins.LanravexMain;
import com.lanravex.core.exceptions.AddressMalformedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenericUtils {
    /** Every coin type this module knows. */
    public static final List<CoinType> COIN_TYPES = Collections.<CoinType>singletonList(LanravexMain.get());

    /**
     * The coin types whose address format the text fits; throws when it fits none.
     */
    public static List<CoinType> getPossibleTypes(String addressStr) throws AddressMalformedException {
        List<CoinType> types = new ArrayList<>();
        // Each type is tried in turn. If address formats overlap, the text can match more than one
        // type, so the result is a list.
        for (CoinType type : COIN_TYPES) {
            try {
                type.newAddress(addressStr);
                types.add(type);
            } catch (AddressMalformedException ignored) {
                // not of this type
            }
        }
        if (types.isEmpty()) {
            throw new AddressMalformedException("Неизвестный адрес: " + addressStr);
        }
        return types;
    }

    /**
     * Compares without regard to case and returns the first match. It returns null when no type
     * uses the scheme.
     */
    public static CoinType getCoinTypeByScheme(String scheme) {
        for (CoinType type : COIN_TYPES) {
            if (type.getUriScheme().equalsIgnoreCase(scheme)) {
                return type;
            }
        }
        return null;
    }
}
