/*
 * Translates a connection-state label into a LoginState through a reverse table that the static
 * block derives from the state-to-label map.
 */
package app.codes;

import app.model.LoginState;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the connection-state label to its LoginState.
 */
public abstract class ConnectionStateMapper {

    private static final Map<LoginState, String> labelByState = new HashMap<>();
    private static final Map<String, LoginState> stateByLabel = new HashMap<>();

    static {
        labelByState.put(LoginState.DISCONNECTED, "Disconnected");
        labelByState.put(LoginState.LOGGED_OUT, "LoggedOut");
        labelByState.put(LoginState.LOGGED_IN, "LoggedIn");
        for (Map.Entry<LoginState, String> e : labelByState.entrySet()) {
            stateByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Returns null for any label other than "Disconnected", "LoggedOut" or "LoggedIn", including
     * null; matching is case-sensitive.
     */
    public static LoginState fromLabel(String label) {
        return stateByLabel.get(label);
    }

}
