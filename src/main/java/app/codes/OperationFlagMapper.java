/*
 * Decodes an integer bit mask of permitted operations into an EnumSet of MaintenanceCommand. Each
 * command owns one distinct power-of-two bit, from 1 for LOGIN up to 4194304 (bit 22) for
 * ACTIVATE_SERVICE_MENU. The static block records those bits and inverts them into a
 * bit-to-command table, which fromFlags scans to test each known bit against the mask.
 */
package app.codes;

import app.model.MaintenanceCommand;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a bit mask of allowed operations to the set of
 * MaintenanceCommand values it enables.
 */
public abstract class OperationFlagMapper {

    private static final Map<MaintenanceCommand, Integer> flagByOperation = new HashMap<>();
    /**
     * Keyed by the single bit value, so adding a command means choosing an unused power of two;
     * reusing a taken bit would replace the earlier command here and drop it from decoding.
     */
    private static final Map<Integer, MaintenanceCommand> operationByFlag = new HashMap<>();

    static {
        flagByOperation.put(MaintenanceCommand.LOGIN, 1);
        flagByOperation.put(MaintenanceCommand.LOGOUT, 2);
        flagByOperation.put(MaintenanceCommand.RECONFIG, 4);
        flagByOperation.put(MaintenanceCommand.REBOOT, 8);
        flagByOperation.put(MaintenanceCommand.SOFTWARE_UPDATE, 16);
        flagByOperation.put(MaintenanceCommand.ACTIVATE, 32);
        flagByOperation.put(MaintenanceCommand.DEACTIVATE, 64);
        flagByOperation.put(MaintenanceCommand.COUNTER_REQUEST, 128);
        flagByOperation.put(MaintenanceCommand.RECONCILIATION, 256);
        flagByOperation.put(MaintenanceCommand.BALANCE, 512);
        flagByOperation.put(MaintenanceCommand.OPEN_DIALOG_MODE, 1024);
        flagByOperation.put(MaintenanceCommand.CLOSE_DIALOG_MODE, 2048);
        flagByOperation.put(MaintenanceCommand.TRANSMIT_LOG, 4096);
        flagByOperation.put(MaintenanceCommand.START_READER_CLEANING, 8192);
        flagByOperation.put(MaintenanceCommand.DCC_RATES, 16384);
        flagByOperation.put(MaintenanceCommand.CHANGE_SETTINGS, 32768);
        flagByOperation.put(MaintenanceCommand.RECEIPT_REQUEST, 65536);
        flagByOperation.put(MaintenanceCommand.CLOSE_READER, 131072);
        flagByOperation.put(MaintenanceCommand.OPEN_READER, 262144);
        flagByOperation.put(MaintenanceCommand.EJECT_CARD, 524288);
        flagByOperation.put(MaintenanceCommand.OPEN_MAINTENANCE_WINDOW, 1048576);
        flagByOperation.put(MaintenanceCommand.CLOSE_MAINTENANCE_WINDOW, 2097152);
        flagByOperation.put(MaintenanceCommand.ACTIVATE_SERVICE_MENU, 4194304);
        for (Map.Entry<MaintenanceCommand, Integer> e : flagByOperation.entrySet()) {
            operationByFlag.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Tests every known bit independently: flags 5 (1 + 4) gives LOGIN and RECONFIG, 0 gives an
     * empty set, bits above 4194304 are ignored, and -1 sets every bit and yields all 23 commands.
     */
    public static EnumSet<MaintenanceCommand> fromFlags(int flags) {
        EnumSet<MaintenanceCommand> ops = EnumSet.noneOf(MaintenanceCommand.class);
        for (Map.Entry<Integer, MaintenanceCommand> e : operationByFlag.entrySet()) {
            if ((flags & e.getKey()) != 0) {
                ops.add(e.getValue());
            }
        }
        // A new set is built on each call, and EnumSet iterates in the enum's declaration order
        // whatever order the map was scanned in.
        return ops;
    }

}
