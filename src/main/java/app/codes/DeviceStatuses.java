/*
 * Translates status names such as "Ok" or "PinNok" into ResponseStatus constants through a HashMap
 * filled once when the class loads. A second map holds the same ten pairs keyed the other way.
 * Name lookups are exact and case-sensitive.
 */
package app.codes;

import app.model.ResponseStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps response statuses to their names and back.
 */
public abstract class DeviceStatuses {

    /**
     * Filled by the static block below, entry for entry in step with statusByName; a status added
     * to one map and not the other would be known in one direction only.
     */
    private static final Map nameByStatus = new HashMap();

    static {
        nameByStatus.put(ResponseStatus.OK, "Ok");
        nameByStatus.put(ResponseStatus.CORR, "Corr");
        nameByStatus.put(ResponseStatus.STOP, "Stop");
        nameByStatus.put(ResponseStatus.CARD_READER, "CardReader");
        nameByStatus.put(ResponseStatus.AUTO_CONFIRM, "AutoConfirm");
        nameByStatus.put(ResponseStatus.TIMEOUT, "Timeout");
        nameByStatus.put(ResponseStatus.CODE_OK, "CodeOk");
        nameByStatus.put(ResponseStatus.CODE_NOK, "CodeNok");
        nameByStatus.put(ResponseStatus.PIN_OK, "PinOk");
        nameByStatus.put(ResponseStatus.PIN_NOK, "PinNok");
    }

    private static final Map statusByName = new HashMap();

    static {
        statusByName.put("Ok", ResponseStatus.OK);
        statusByName.put("Corr", ResponseStatus.CORR);
        statusByName.put("Stop", ResponseStatus.STOP);
        statusByName.put("CardReader", ResponseStatus.CARD_READER);
        statusByName.put("AutoConfirm", ResponseStatus.AUTO_CONFIRM);
        statusByName.put("Timeout", ResponseStatus.TIMEOUT);
        statusByName.put("CodeOk", ResponseStatus.CODE_OK);
        statusByName.put("CodeNok", ResponseStatus.CODE_NOK);
        statusByName.put("PinOk", ResponseStatus.PIN_OK);
        statusByName.put("PinNok", ResponseStatus.PIN_NOK);
    }

    public static ResponseStatus statusFromName(String name) {
        // HashMap.get gives null for any name not among the ten, null included, so callers must be
        // ready for a null status.
        return (ResponseStatus) statusByName.get(name);
    }

}
