/*
 * Turns an integer bit mask into the set of NotificationType values whose bits are set, testing it
 * against the single-bit keys of infoByBit.
 */
package app.codes;

import app.model.NotificationType;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public abstract class InfoFlagMap
{
	private static final Map<NotificationType, Integer> bitByInfo
		= new HashMap<NotificationType, Integer>();

	private static final Map<Integer, NotificationType> infoByBit;

	static {
		bitByInfo.put(NotificationType.FEATURE_REQUEST, 1);
		bitByInfo.put(NotificationType.TERMINAL_STATUS, 2);
		bitByInfo.put(NotificationType.SYSTEM_INFORMATION, 4);
		bitByInfo.put(NotificationType.APPLICATION_INFORMATION, 8);
		bitByInfo.put(NotificationType.HARDWARE_INFORMATION, 16);
		bitByInfo.put(NotificationType.KEEP_ALIVE, 32);
		bitByInfo.put(NotificationType.LICENSE_CHANGED, 64);

		infoByBit = new HashMap<Integer, NotificationType>();
		infoByBit.put(1, NotificationType.FEATURE_REQUEST);
		infoByBit.put(2, NotificationType.TERMINAL_STATUS);
		infoByBit.put(4, NotificationType.SYSTEM_INFORMATION);
		infoByBit.put(8, NotificationType.APPLICATION_INFORMATION);
		infoByBit.put(16, NotificationType.HARDWARE_INFORMATION);
		infoByBit.put(32, NotificationType.KEEP_ALIVE);
		infoByBit.put(64, NotificationType.LICENSE_CHANGED);
	}

	/**
	 * Each key is ANDed with the mask. For example, mask 34 has bits 2 and 32 set, giving
	 * TERMINAL_STATUS and KEEP_ALIVE. Mask 0 gives an empty set, bits above 64 are ignored, and -1
	 * gives all seven types.
	 */
	public static EnumSet<NotificationType> fromMask(int otherMask)
	{
		// A new EnumSet is built on every call and iterates in enum order, whatever order the
		// HashMap entries come in.
		EnumSet<NotificationType> result = EnumSet.noneOf(NotificationType.class);

		for (Map.Entry<Integer, NotificationType> info : infoByBit.entrySet()) {
			if ((info.getKey() & otherMask) != 0) {
				result.add(info.getValue());
			}
		}

		return result;
	}
}
