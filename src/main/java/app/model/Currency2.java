/*
 * Interns currencies in a shared concurrent map, so each letter code yields a single instance
 * whose exponent comes from java.util.Currency.
 */
package app.model;

import java.util.Currency;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A currency by its ISO 4217 letter code, with the number of its minor-unit digits (e.g. CHF, 2).
 * One instance stands for each code, so instances compare with ==.
 */
public final class Currency2 {

    private static final Map<String, Currency2> BY_CODE = new ConcurrentHashMap<>();

    public final String code;
    public final int exponent;

    private Currency2(String code, int exponent) {
        this.code = code;
        this.exponent = exponent;
    }

    /** The currency of the letter code; an unknown code throws IllegalArgumentException. */
    public static Currency2 fromCode(String code) {
        // computeIfAbsent builds each entry once, even under concurrent calls; a null code throws
        // NullPointerException, and an unknown code throws from Currency.getInstance and leaves no
        // entry. The default fraction digits are -1 for codes without a minor unit, and Math.max
        // turns that into 0, so exponent is never negative.
        return BY_CODE.computeIfAbsent(code,
                c -> new Currency2(c, Math.max(Currency.getInstance(c).getDefaultFractionDigits(), 0)));
    }

    @Override
    public String toString() {
        return code;
    }
}
