/*
 * Converts numeric POS entry mode codes into PosEntryMode constants via a HashMap built at class
 * load, alongside a parallel map holding the reverse pairs. The codes are not contiguous: they run
 * 0–5, 20–24 and 90–98, and 96 is absent. A code in a gap or outside these ranges yields null
 * rather than an exception.
 */
package app.codes;

import app.model.PosEntryMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps POS entry modes to their numeric codes and back.
 */
public abstract class PosEntryModeCodes {

    /**
     * Holds 19 pairs with enum constant keys and autoboxed Integer values, mirroring typeByCode.
     */
    private static final Map codeByType = new HashMap();

    static {
        codeByType.put(PosEntryMode.UNSPECIFIED, 0);
        codeByType.put(PosEntryMode.MANUAL, 1);
        codeByType.put(PosEntryMode.MAG_STRIPE_INCOMPLETE, 2);
        codeByType.put(PosEntryMode.BAR_CODE, 3);
        codeByType.put(PosEntryMode.OCR, 4);
        codeByType.put(PosEntryMode.ICC, 5);
        codeByType.put(PosEntryMode.REFERENCE_BASED, 20);
        codeByType.put(PosEntryMode.BLUETOOTH_LOW_ENERGY, 21);
        codeByType.put(PosEntryMode.QRC_ON_TERMINAL, 22);
        codeByType.put(PosEntryMode.QRC_ON_MOBILE, 23);
        codeByType.put(PosEntryMode.TOKEN_BASED_ECOMMERCE, 24);
        codeByType.put(PosEntryMode.MAG_STRIPE, 90);
        codeByType.put(PosEntryMode.MAG_STRIPE_FALLBACK, 91);
        codeByType.put(PosEntryMode.MAG_STRIPE_FALLBACK_AGAIN, 92);
        codeByType.put(PosEntryMode.MAG_STRIPE_FALLBACK_ICC_FAIL, 93);
        codeByType.put(PosEntryMode.EMERGENCY_DATA_ENTRY, 94);
        codeByType.put(PosEntryMode.ECOMMERCE, 95);
        codeByType.put(PosEntryMode.CTLESS_ICC, 97);
        codeByType.put(PosEntryMode.CTLESS_MAG_STRIGE, 98);
    }

    /**
     * The int literals are autoboxed to Integer keys, and HashMap matches keys by equals, so any
     * Integer with the same value finds its entry.
     */
    private static final Map typeByCode = new HashMap();

    static {
        typeByCode.put(0, PosEntryMode.UNSPECIFIED);
        typeByCode.put(1, PosEntryMode.MANUAL);
        typeByCode.put(2, PosEntryMode.MAG_STRIPE_INCOMPLETE);
        typeByCode.put(3, PosEntryMode.BAR_CODE);
        typeByCode.put(4, PosEntryMode.OCR);
        typeByCode.put(5, PosEntryMode.ICC);
        typeByCode.put(20, PosEntryMode.REFERENCE_BASED);
        typeByCode.put(21, PosEntryMode.BLUETOOTH_LOW_ENERGY);
        typeByCode.put(22, PosEntryMode.QRC_ON_TERMINAL);
        typeByCode.put(23, PosEntryMode.QRC_ON_MOBILE);
        typeByCode.put(24, PosEntryMode.TOKEN_BASED_ECOMMERCE);
        typeByCode.put(90, PosEntryMode.MAG_STRIPE);
        typeByCode.put(91, PosEntryMode.MAG_STRIPE_FALLBACK);
        typeByCode.put(92, PosEntryMode.MAG_STRIPE_FALLBACK_AGAIN);
        typeByCode.put(93, PosEntryMode.MAG_STRIPE_FALLBACK_ICC_FAIL);
        typeByCode.put(94, PosEntryMode.EMERGENCY_DATA_ENTRY);
        typeByCode.put(95, PosEntryMode.ECOMMERCE);
        typeByCode.put(97, PosEntryMode.CTLESS_ICC);
        typeByCode.put(98, PosEntryMode.CTLESS_MAG_STRIGE);
    }

    public static PosEntryMode typeFromCode(Integer code) {
        // An absent code gives null, and so does a null argument; for example 96 is not a key and
        // returns null, while 97 returns CTLESS_ICC.
        return !typeByCode.containsKey(code) ? null : (PosEntryMode) typeByCode.get(code);
    }

}
