/*
 * Decodes an int bitmask into a set of DisplayCommand values. Four commands hold bits 1, 2, 4 and
 * 8 in two mirrored static maps, and toFeatures reads only featureByFlag.
 */
package app.codes;

import app.model.DisplayCommand;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts between display command bit flags and DisplayCommand values.
 */
public abstract class TerminalFeatureFlags {

	private static final Map flagByFeature = new HashMap();
	private static final Map featureByFlag = new HashMap();

	static {
		flagByFeature.put(DisplayCommand.SHOW_SIGNATURE_CAPTURE, 1);
		flagByFeature.put(DisplayCommand.SHOW_DIALOG, 2);
		flagByFeature.put(DisplayCommand.SEND_CARD_COMMAND, 4);
		flagByFeature.put(DisplayCommand.PRINT_ON_TERMINAL, 8);
		featureByFlag.put(1, DisplayCommand.SHOW_SIGNATURE_CAPTURE);
		featureByFlag.put(2, DisplayCommand.SHOW_DIALOG);
		featureByFlag.put(4, DisplayCommand.SEND_CARD_COMMAND);
		featureByFlag.put(8, DisplayCommand.PRINT_ON_TERMINAL);
	}

	/**
	 * A command is added when its bit is set in the mask: 10 (8 | 2) gives {SHOW_DIALOG,
	 * PRINT_ON_TERMINAL}. Bits above 8 are ignored, so 16 gives an empty set.
	 */
	public static EnumSet toFeatures(int bitmask) {
		EnumSet result = EnumSet.noneOf(DisplayCommand.class);
		Iterator flags = featureByFlag.entrySet().iterator();
		while (flags.hasNext()) {
			Map.Entry flag = (Map.Entry) flags.next();
			if ((((Integer) flag.getKey()).intValue() & bitmask) != 0) {
				result.add(flag.getValue());
			}
		}
		return result;
	}
	
}
