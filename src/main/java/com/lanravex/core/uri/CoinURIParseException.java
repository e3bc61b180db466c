package com.lanravex.core.uri;

/**
 * A payment URI that cannot be used: wrong scheme, bad address or bad amount.
 */
public class CoinURIParseException extends Exception {
    public CoinURIParseException(String message) {
        super(message);
    }

    public CoinURIParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
