/*
 * Decodes an integer bit mask into the set of loyalty commands whose flag bits are set, using a
 * fixed table of thirteen single-bit values that is filled once when the class loads. fromMask
 * walks that table and tests each bit against the mask, so callers only need the static method,
 * and no state changes between calls.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

// класс нужен для того, чтобы преобразовать битовую маску в набор LoyaltyCommand
public abstract class CapabilityMask {

    /**
     * Bits with no table entry, such as 256 or anything above 8192, are ignored, so 0 yields an
     * empty set. For example, 3 gives CANCEL and BALANCE_INQUIRY, and -1, which has every bit set,
     * gives all thirteen commands.
     */
    public static java.util.EnumSet fromMask(int mask) {
        // An EnumSet keeps commands in declaration order, so the result does not depend on the
        // HashMap's iteration order.
        java.util.EnumSet set = java.util.EnumSet.noneOf(app.model.LoyaltyCommand.class);
        for (java.util.Iterator it = capabilityByMask.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            // Each key has exactly one bit set, so a nonzero AND means that flag is present in the
            // mask.
            if ((mask & ((Integer) entry.getKey()).intValue()) != 0) set.add(entry.getValue());
        }

        return set;
    }

    private static final Map maskByCapability = new HashMap();
    /**
     * Assigned in the static block rather than at its declaration; fromMask reads it, and class
     * initialization completes before any outside call reaches fromMask.
     */
    private static final Map capabilityByMask;

    static {
        maskByCapability.put(app.model.LoyaltyCommand.CANCEL, Integer.valueOf(1));
        maskByCapability.put(app.model.LoyaltyCommand.BALANCE_INQUIRY, Integer.valueOf(2));
        maskByCapability.put(app.model.LoyaltyCommand.CLIENT_IDENTIFICATION, Integer.valueOf(4));
        maskByCapability.put(app.model.LoyaltyCommand.INIT_TRANSACTION, Integer.valueOf(8));
        maskByCapability.put(app.model.LoyaltyCommand.HOLD_COMMIT, Integer.valueOf(16));
        maskByCapability.put(app.model.LoyaltyCommand.RESERVATION, Integer.valueOf(32));
        maskByCapability.put(app.model.LoyaltyCommand.ADJUST_RESERVATION, Integer.valueOf(64));
        maskByCapability.put(app.model.LoyaltyCommand.CANCEL_RESERVATION, Integer.valueOf(128));
        maskByCapability.put(app.model.LoyaltyCommand.LOYALTY_DATA, Integer.valueOf(512));
        maskByCapability.put(app.model.LoyaltyCommand.START_CHECKOUT, Integer.valueOf(1024));
        maskByCapability.put(app.model.LoyaltyCommand.FINISH_CHECKOUT, Integer.valueOf(2048));
        maskByCapability.put(app.model.LoyaltyCommand.PROVIDE_LOYALTY_BASKET, Integer.valueOf(4096));
        maskByCapability.put(app.model.LoyaltyCommand.PROVIDE_VAS_RESULT, Integer.valueOf(8192));

        capabilityByMask = new java.util.HashMap();
        capabilityByMask.put(Integer.valueOf(1), app.model.LoyaltyCommand.CANCEL);
        capabilityByMask.put(Integer.valueOf(2), app.model.LoyaltyCommand.BALANCE_INQUIRY);
        capabilityByMask.put(Integer.valueOf(4), app.model.LoyaltyCommand.CLIENT_IDENTIFICATION);
        capabilityByMask.put(Integer.valueOf(8), app.model.LoyaltyCommand.INIT_TRANSACTION);
        capabilityByMask.put(Integer.valueOf(16), app.model.LoyaltyCommand.HOLD_COMMIT);
        capabilityByMask.put(Integer.valueOf(32), app.model.LoyaltyCommand.RESERVATION);
        capabilityByMask.put(Integer.valueOf(64), app.model.LoyaltyCommand.ADJUST_RESERVATION);
        capabilityByMask.put(Integer.valueOf(128), app.model.LoyaltyCommand.CANCEL_RESERVATION);
        capabilityByMask.put(Integer.valueOf(512), app.model.LoyaltyCommand.LOYALTY_DATA);
        capabilityByMask.put(Integer.valueOf(1024), app.model.LoyaltyCommand.START_CHECKOUT);
        capabilityByMask.put(Integer.valueOf(2048), app.model.LoyaltyCommand.FINISH_CHECKOUT);
        capabilityByMask.put(Integer.valueOf(4096), app.model.LoyaltyCommand.PROVIDE_LOYALTY_BASKET);
        capabilityByMask.put(Integer.valueOf(8192), app.model.LoyaltyCommand.PROVIDE_VAS_RESULT);
    }

}
