/*
 * Reads a private key in wallet import format and finds which known coin type it belongs to.
 * Parsing tries each type in the shared coin list, and the first network whose parameters decode
 * the text wins. The method that only checks reuses the parser and ignores its result.
 */
package com.lanravex.core.wallet;

import com.lanravex.core.coins.CoinType;
import com.lanravex.core.util.GenericUtils;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;

/**
 * A private key exported in wallet import format (WIF) for one of the known coin types.
 */
public class SerializedKey {
    public final CoinType type;
    public final ECKey key;

    private SerializedKey(CoinType type, ECKey key) {
        this.type = type;
        this.key = key;
    }

    public static SerializedKey parse(String serialized) throws AddressFormatException {
        for (CoinType type : GenericUtils.COIN_TYPES) {
            try {
                // Surrounding whitespace is removed. A failure for one type just moves on to the
                // next type.
                return new SerializedKey(type, DumpedPrivateKey.fromBase58(type.getNetworkParameters(), serialized.trim()).getKey());
            } catch (AddressFormatException ignored) {
                // try the next type
            }
        }
        throw new AddressFormatException("Не закрытый ключ");
    }

    public static boolean isSerializedKey(String str) {
        try {
            // A key that parses is thrown away. Only whether the parse worked is returned.
            parse(str);
            return true;
        } catch (AddressFormatException e) {
            return false;
        }
    }
}
