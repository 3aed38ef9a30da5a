/*
 * Encodes sets of UseCase values as an int bitmask and decodes them back. Twelve use cases each
 * own one distinct power-of-two bit, from 1 to 2048, held in two mirrored static maps. toBitmask
 * ORs together the bits of a given set, and toGroups tests each known bit against a mask.
 */
package app.codes;

import app.model.UseCase;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts between use case bit flags and UseCase values.
 */
public abstract class FunctionGroupFlags {

	private static final Map flagByGroup = new HashMap();
	private static final Map groupByFlag = new HashMap();

	static {
		flagByGroup.put(UseCase.RETAIL, 1);
		flagByGroup.put(UseCase.UNATTENDED, 2);
		flagByGroup.put(UseCase.ADVANCED_RETAIL, 4);
		flagByGroup.put(UseCase.BANKING, 8);
		flagByGroup.put(UseCase.PETROL, 16);
		flagByGroup.put(UseCase.DIALOG, 32);
		flagByGroup.put(UseCase.REMOTE, 64);
		flagByGroup.put(UseCase.GASTRO, 128);
		flagByGroup.put(UseCase.HOSPITALITY, 256);
		flagByGroup.put(UseCase.VALUE_ADDED_SERVICES, 512);
		flagByGroup.put(UseCase.AUSTRIAN_USE_CASES, 1024);
		flagByGroup.put(UseCase.CERTIFICATION, 2048);
		
		groupByFlag.put(1, UseCase.RETAIL);
		groupByFlag.put(2, UseCase.UNATTENDED);
		groupByFlag.put(4, UseCase.ADVANCED_RETAIL);
		groupByFlag.put(8, UseCase.BANKING);
		groupByFlag.put(16, UseCase.PETROL);
		groupByFlag.put(32, UseCase.DIALOG);
		groupByFlag.put(64, UseCase.REMOTE);
		groupByFlag.put(128, UseCase.GASTRO);
		groupByFlag.put(256, UseCase.HOSPITALITY);
		groupByFlag.put(512, UseCase.VALUE_ADDED_SERVICES);
		groupByFlag.put(1024, UseCase.AUSTRIAN_USE_CASES);
		groupByFlag.put(2048, UseCase.CERTIFICATION);
	}

	/**
	 * Each member's bit is ORed in, so {RETAIL, BANKING} gives 1 | 8 = 9, and an empty set gives
	 * 0. A member with no entry in flagByGroup makes get return null, and the unboxing then throws
	 * NullPointerException.
	 */
	public static int toBitmask(EnumSet groups) {
		int result = 0;
		Iterator flags = groups.iterator();
		while (flags.hasNext()) {
			result |= ((Integer) flagByGroup.get(flags.next())).intValue();
		}
		return result;
	}

	/**
	 * Only known bits count: 4105 (9 | 4096) still decodes to {RETAIL, BANKING}, 0 gives an empty
	 * set, and -1 gives all twelve use cases.
	 */
	public static EnumSet toGroups(int bitmask) {
		EnumSet result = EnumSet.noneOf(UseCase.class);
		Iterator flags = groupByFlag.entrySet().iterator();
		while (flags.hasNext()) {
			Map.Entry flag = (Map.Entry) flags.next();
			if ((((Integer) flag.getKey()).intValue() & bitmask) != 0) {
				result.add(flag.getValue());
			}
		}
		return result;
	}
	
}
