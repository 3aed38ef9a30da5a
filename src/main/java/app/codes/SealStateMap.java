/*
 * Maps the three strings "Disabled", "Active" and "Tampered" to SecurityModuleState constants and
 * back, though only the string-to-state direction is read here.
 */
package app.codes;

import app.model.SecurityModuleState;
import java.util.HashMap;
import java.util.Map;

public abstract class SealStateMap
{
	private static final Map<SecurityModuleState, String> nameByState
		= new HashMap<SecurityModuleState, String>();

	private static final Map<String, SecurityModuleState> stateByName;

	static {
		nameByState.put(SecurityModuleState.DISABLED, "Disabled");
		nameByState.put(SecurityModuleState.ACTIVE, "Active");
		nameByState.put(SecurityModuleState.TAMPERED, "Tampered");

		stateByName = new HashMap<String, SecurityModuleState>();
		stateByName.put("Disabled", SecurityModuleState.DISABLED);
		stateByName.put("Active", SecurityModuleState.ACTIVE);
		stateByName.put("Tampered", SecurityModuleState.TAMPERED);
	}

	/**
	 * Returns null for any name other than these three, including null and differently cased text
	 * such as "active".
	 */
	public static SecurityModuleState fromName(String otherName)
	{
		return stateByName.containsKey(otherName)
			? stateByName.get(otherName)
			: null;
	}
}
