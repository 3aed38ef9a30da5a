/*
 * Maps the exact strings "EnteringSleep" and "WakingUp" to SleepEvent constants and back.
 */
package app.codes;

import app.model.SleepEvent;
import java.util.HashMap;
import java.util.Map;

public abstract class PowerStateMap
{
	private static final Map<SleepEvent, String> nameByPowerState
		= new HashMap<SleepEvent, String>();

	private static final Map<String, SleepEvent> powerStateByName;

	static {
		nameByPowerState.put(SleepEvent.ENTERING_SLEEP, "EnteringSleep");
		nameByPowerState.put(SleepEvent.WAKING_UP, "WakingUp");

		powerStateByName = new HashMap<String, SleepEvent>();
		powerStateByName.put("EnteringSleep", SleepEvent.ENTERING_SLEEP);
		powerStateByName.put("WakingUp", SleepEvent.WAKING_UP);
	}

	/**
	 * Matching is exact and case-sensitive, so "wakingUp" or a null name finds no key and the
	 * result is null.
	 */
	public static SleepEvent fromName(String otherName)
	{
		return powerStateByName.containsKey(otherName)
			? powerStateByName.get(otherName)
			: null;
	}
}
