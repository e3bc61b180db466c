package com.lanravex.core.coins;

import java.math.BigDecimal;

/**
 * An amount of a {@link ValueType}, held as a count of its smallest units.
 */
public final class Value implements Comparable<Value> {
    public final ValueType type;
    public final long value;

    private Value(ValueType type, long units) {
        this.type = type;
        this.value = units;
    }

    public static Value valueOf(ValueType type, long units) {
        return new Value(type, units);
    }

    /**
     * Parses a decimal amount in whole coins, e.g. "1.5". Throws ArithmeticException when it has
     * more decimals than the unit allows or does not fit, NumberFormatException when it is no number.
     */
    public static Value parse(ValueType type, String str) {
        BigDecimal units = new BigDecimal(str.trim()).movePointRight(type.getUnitExponent());
        return new Value(type, units.longValueExact());
    }

    public Value subtract(Value other) {
        checkType(other);
        return new Value(type, Math.subtractExact(value, other.value));
    }

    public int signum() {
        return Long.signum(value);
    }

    public boolean isGreaterThan(Value other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Value other) {
        checkType(other);
        return Long.compare(value, other.value);
    }

    /** The amount in whole coins without trailing zeros, e.g. "0", "1.5". */
    public String toPlainString() {
        BigDecimal coins = BigDecimal.valueOf(value, type.getUnitExponent());
        return value == 0 ? "0" : coins.stripTrailingZeros().toPlainString();
    }

    public String toFriendlyString() {
        return toPlainString() + " " + type.getSymbol();
    }

    private void checkType(Value other) {
        if (!type.equals(other.type)) {
            throw new IllegalArgumentException("Cannot combine " + type.getSymbol() + " with " + other.type.getSymbol());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && ((Value) o).type.equals(type) && ((Value) o).value == value;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Long.hashCode(value);
    }

    @Override
    public String toString() {
        return toFriendlyString();
    }
}
