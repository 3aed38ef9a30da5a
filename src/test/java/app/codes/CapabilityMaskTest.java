/*
 * Checks that CapabilityMask.fromMask gives the LoyaltyCommand of each set bit, adds nothing for a
 * bit without a command, and gives an empty set for 0.
 */
package app.codes;

import static org.junit.Assert.assertEquals;

import app.model.LoyaltyCommand;
import java.util.EnumSet;
import org.junit.Test;

public class CapabilityMaskTest {

    @Test
    public void setBitsGiveTheirCommandsAndUnknownBitsAreIgnored() {
        // 256 has no command: it must not add one.
        assertEquals(EnumSet.of(LoyaltyCommand.CANCEL, LoyaltyCommand.CLIENT_IDENTIFICATION, LoyaltyCommand.PROVIDE_VAS_RESULT),
                CapabilityMask.fromMask(1 | 4 | 256 | 8192));
        assertEquals(EnumSet.noneOf(LoyaltyCommand.class), CapabilityMask.fromMask(0));
    }
}
