/*
 * Maps a software-update state label to an UpdateStatus through a reverse table derived once, at
 * class initialization, from the status-to-label map.
 */
package app.codes;

import app.model.UpdateStatus;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the software-update state label to its UpdateStatus.
 */
public abstract class SoftwareUpdateStateMapper {

    private static final Map<UpdateStatus, String> labelByState = new HashMap<>();
    private static final Map<String, UpdateStatus> stateByLabel = new HashMap<>();

    static {
        labelByState.put(UpdateStatus.UP_TO_DATE, "UpToDate");
        labelByState.put(UpdateStatus.RUNNING_NO_REBOOT, "RunningNoReboot");
        labelByState.put(UpdateStatus.RUNNING_REBOOT, "RunningReboot");
        for (Map.Entry<UpdateStatus, String> e : labelByState.entrySet()) {
            stateByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * "RunningReboot" gives RUNNING_REBOOT; an unrecognized or differently cased label, or null,
     * gives null, which callers must check.
     */
    public static UpdateStatus fromLabel(String label) {
        return stateByLabel.get(label);
    }

}
