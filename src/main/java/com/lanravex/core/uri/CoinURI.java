/*
 * Parses a payment URI into its coin type, address, amount and label, and builds such a URI from
 * an address. The constructor goes in a fixed order: it finds the scheme and the coin type it
 * names, then the address, then each parameter. It throws at the first problem, so a constructed
 * object always has a type and a valid address. The only state that changes after construction is
 * the amount and label, which are filled once while the parameters are read.
 */
package com.lanravex.core.uri;

import com.lanravex.core.coins.CoinType;
import com.lanravex.core.coins.Value;
import com.lanravex.core.exceptions.AddressMalformedException;
import com.lanravex.core.util.GenericUtils;
import com.lanravex.core.wallet.AbstractAddress;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A payment request {@code <scheme>:<address>?amount=<coins>&label=<text>}; other parameters are
 * ignored. A parameter given twice keeps its first non-empty value.
 */
public class CoinURI {
    private final String uri;
    private final CoinType type;
    private final AbstractAddress address;
    private Value amount;
    private String label;

    public CoinURI(String input) throws CoinURIParseException {
        // The trimmed text is kept as it is and returned by toUriString and toString, so it is
        // never rebuilt from the parsed parts.
        uri = input.trim();
        int colon = uri.indexOf(':');
        if (colon < 0) {
            throw new CoinURIParseException("Не платежная ссылка: " + input);
        }
        // The scheme is matched without regard to case, so "LANRAVEX:" selects the same coin as
        // "lanravex:".
        type = GenericUtils.getCoinTypeByScheme(uri.substring(0, colon));
        if (type == null) {
            throw new CoinURIParseException("Неизвестная схема ссылки: " + uri.substring(0, colon));
        }
        String rest = uri.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        // Base58 has no '&', so a parameter appended without '?' still ends the address.
        int query = rest.replace('&', '?').indexOf('?');
        // For "lanravex:ADDR&amount=1", the first '&' counts as the query start, so the address is
        // "ADDR" and the parameter part is "amount=1".
        String addressStr = query < 0 ? rest : rest.substring(0, query);
        try {
            address = type.newAddress(addressStr);
        } catch (AddressMalformedException e) {
            throw new CoinURIParseException("Неверный адрес: " + addressStr, e);
        }
        if (query >= 0) {
            for (String param : rest.substring(query + 1).split("&")) {
                parseParameter(param);
            }
        }
    }

    private void parseParameter(String param) throws CoinURIParseException {
        int eq = param.indexOf('=');
        String name = eq < 0 ? param : param.substring(0, eq);
        // Only the value is URL-decoded, not the name. A parameter with no '=' or an empty value
        // is skipped, so it does not take the first-value slot.
        String value = eq < 0 ? "" : decode(param.substring(eq + 1));
        if (value.isEmpty()) {
            return;
        }
        if (name.equals("amount") && amount == null) {
            try {
                // With unit exponent 8, "1.5" becomes 150000000 units. "1.123456789" has too many
                // decimals and throws ArithmeticException, which is reported as a bad amount.
                amount = Value.parse(type, value);
            } catch (ArithmeticException | NumberFormatException e) {
                throw new CoinURIParseException("Неверная сумма: " + value, e);
            }
            if (amount.signum() < 0) {
                throw new CoinURIParseException("Отрицательная сумма: " + value);
            }
        } else if (name.equals("label") && label == null) {
            label = value;
        }
    }

    public CoinType getTypeRequired() {
        return type;
    }

    public AbstractAddress getAddress() {
        return address;
    }

    /** The requested amount, or null when the URI asks for none. */
    public Value getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }

    public String toUriString() {
        return uri;
    }

    /**
     * The scheme comes from the address's coin type, and the amount is written in whole coins,
     * such as "1.5". The first parameter written gets '?' and each later one gets '&'. A null or
     * empty label or message is left out, and the constructor skips "message" like any other
     * unknown name.
     */
    public static String convertToCoinURI(AbstractAddress address, Value amount, String label, String message) {
        StringBuilder builder = new StringBuilder(address.getType().getUriScheme()).append(':').append(address);
        char separator = '?';
        if (amount != null) {
            builder.append(separator).append("amount=").append(amount.toPlainString());
            separator = '&';
        }
        if (label != null && !label.isEmpty()) {
            builder.append(separator).append("label=").append(encode(label));
            separator = '&';
        }
        if (message != null && !message.isEmpty()) {
            builder.append(separator).append("message=").append(encode(message));
        }
        return builder.toString();
    }

    private static String encode(String s) {
        try {
            // URLEncoder uses form encoding, which writes spaces as '+'. These are changed to %20,
            // and URLDecoder turns both forms back into a space.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) throws CoinURIParseException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throw new CoinURIParseException("Неверная кодировка: " + s, e);
        }
    }

    @Override
    public String toString() {
        return uri;
    }
}
