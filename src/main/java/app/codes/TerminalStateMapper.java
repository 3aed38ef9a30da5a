/*
 * Translates terminal state labels into TerminalState constants; the static block registers one
 * label for each of twelve states and inverts that table into the label-keyed lookup that
 * fromLabel reads.
 */
package app.codes;

import app.model.TerminalState;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the terminal state label to its TerminalState.
 */
public abstract class TerminalStateMapper {

    private static final Map<TerminalState, String> labelByState = new HashMap<>();
    /**
     * Only as complete as labelByState: a state left out of the static block cannot be produced by
     * fromLabel, and a reused label would keep just one state.
     */
    private static final Map<String, TerminalState> stateByLabel = new HashMap<>();

    static {
        labelByState.put(TerminalState.BUSY, "Busy");
        labelByState.put(TerminalState.IDLE, "Idle");
        labelByState.put(TerminalState.WAIT_FOR_CARD, "WaitForCard");
        labelByState.put(TerminalState.READING_CARD, "ReadingCard");
        labelByState.put(TerminalState.APPLICATION_SELECTION, "ApplicationSelection");
        labelByState.put(TerminalState.WAIT_FOR_PROCEED, "WaitForProceed");
        labelByState.put(TerminalState.DCC_SELECTION, "DccSelection");
        labelByState.put(TerminalState.ENTER_TIP, "EnterTip");
        labelByState.put(TerminalState.PIN_ENTRY, "PinEntry");
        labelByState.put(TerminalState.SIGNATURE_CAPTURE, "SignatureCapture");
        labelByState.put(TerminalState.PROCESSING, "Processing");
        labelByState.put(TerminalState.WAIT_FOR_COMMIT, "WaitForCommit");
        for (Map.Entry<TerminalState, String> e : labelByState.entrySet()) {
            stateByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * "WaitForCard" gives WAIT_FOR_CARD; unknown text or null gives null.
     */
    public static TerminalState fromLabel(String label) {
        return stateByLabel.get(label);
    }

}
