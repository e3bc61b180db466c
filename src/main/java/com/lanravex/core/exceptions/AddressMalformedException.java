package com.lanravex.core.exceptions;

/**
 * The text is not an address of the coin it was parsed for.
 */
public class AddressMalformedException extends Exception {
    public AddressMalformedException(String message) {
        super(message);
    }

    public AddressMalformedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
