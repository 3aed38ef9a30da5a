/*
 * Combines a set of ReceiptSuppression flags into one int bitmask, with each flag owning a
 * distinct power of two (1, 2, 4, 8) so they OR together without overlap. A reverse map from bit
 * value to flag is built at class load as well.
 */
package app.codes;

import app.model.ReceiptSuppression;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps receipt suppression flags to their bit values.
 */
public abstract class PrintFlags {

    private static final Map valueByFlag = new HashMap();

    static {
        valueByFlag.put(ReceiptSuppression.SUPPRESS_HEADER, 1);
        valueByFlag.put(ReceiptSuppression.SUPPRESS_SIGNATURE, 2);
        valueByFlag.put(ReceiptSuppression.SUPPRESS_ECR_INFO, 4);
        valueByFlag.put(ReceiptSuppression.SUPPRESS_EFT_INFO, 8);
    }

    private static final Map flagByValue = new HashMap();

    static {
        flagByValue.put(1, ReceiptSuppression.SUPPRESS_HEADER);
        flagByValue.put(2, ReceiptSuppression.SUPPRESS_SIGNATURE);
        flagByValue.put(4, ReceiptSuppression.SUPPRESS_ECR_INFO);
        flagByValue.put(8, ReceiptSuppression.SUPPRESS_EFT_INFO);
    }

    public static int toBitmask(EnumSet suppression) {
        int result = 0;
        Iterator iterator = suppression.iterator();
        while(iterator.hasNext()) {
            ReceiptSuppression flag = (ReceiptSuppression)iterator.next();
            // Order of iteration does not matter and an empty set gives 0; SUPPRESS_HEADER with
            // SUPPRESS_EFT_INFO gives 1 | 8 = 9. A flag absent from valueByFlag would unbox null
            // and throw NullPointerException.
            result |= ((Integer) valueByFlag.get(flag)).intValue();
        }
        return result;
    }

}
