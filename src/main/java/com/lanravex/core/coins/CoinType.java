/*
 * Describes one coin network and turns text or public keys into that network's addresses.
 * Subclasses pass the names, URI scheme, unit exponent and bitcoinj parameters once to the
 * constructor, and nothing changes them afterwards. Both address factories build a CoinAddress
 * tied back to this type, so an address always reports the coin it was made for.
 */
package com.lanravex.core.coins;

import com.lanravex.core.exceptions.AddressMalformedException;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;

/**
 * A coin network: its names, its URI scheme, its unit and the bitcoinj parameters its addresses,
 * keys and transactions are made with.
 */
public abstract class CoinType implements ValueType {
    private final String name;
    private final String symbol;
    private final String uriScheme;
    private final int unitExponent;
    private final NetworkParameters params;

    protected CoinType(String name, String symbol, String uriScheme, int unitExponent, NetworkParameters params) {
        this.name = name;
        this.symbol = symbol;
        this.uriScheme = uriScheme;
        this.unitExponent = unitExponent;
        this.params = params;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public int getUnitExponent() {
        return unitExponent;
    }

    public String getUriScheme() {
        return uriScheme;
    }

    public NetworkParameters getNetworkParameters() {
        return params;
    }

    /**
     * Parses the trimmed text with bitcoinj, which checks the checksum and accepts only the
     * version bytes these parameters list. It then rebuilds the address with the same version and
     * hash, so a script-hash address stays a script-hash address.
     */
    public CoinAddress newAddress(String addressStr) throws AddressMalformedException {
        try {
            Address address = Address.fromBase58(params, addressStr.trim());
            return new CoinAddress(this, address.getVersion(), address.getHash160());
        } catch (AddressFormatException e) {
            throw new AddressMalformedException(e);
        }
    }

    /**
     * Always gives a pay-to-key-hash address, because it uses the plain address header and the
     * hash of the key's public key.
     */
    public CoinAddress newAddress(ECKey key) {
        return new CoinAddress(this, params.getAddressHeader(), key.getPubKeyHash());
    }

    @Override
    public String toString() {
        return name;
    }
}
