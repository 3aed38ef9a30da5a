/*
 * Maps setting names to TerminalSetting constants and back. The strings need not match the
 * constant names; for example, "PowerMode" stands for POWER_MANAGEMENT_MODE.
 */
package app.codes;

import app.model.TerminalSetting;
import java.util.HashMap;
import java.util.Map;

public abstract class SettingKeyMap
{
	private static final Map<TerminalSetting, String> nameBySetting
		= new HashMap<TerminalSetting, String>();

	private static final Map<String, TerminalSetting> settingByName;

	static {
		nameBySetting.put(TerminalSetting.DISPLAY_BRIGHTNESS, "DisplayBrightness");
		nameBySetting.put(TerminalSetting.DISPLAY_CONTRAST, "DisplayContrast");
		nameBySetting.put(TerminalSetting.KEYPAD_TONES, "KeypadTones");
		nameBySetting.put(TerminalSetting.ALERT_TONES, "AlertTones");
		nameBySetting.put(TerminalSetting.LANGUAGE, "Language");
		nameBySetting.put(TerminalSetting.POWER_MANAGEMENT_MODE, "PowerMode");

		settingByName = new HashMap<String, TerminalSetting>();
		settingByName.put("DisplayBrightness", TerminalSetting.DISPLAY_BRIGHTNESS);
		settingByName.put("DisplayContrast", TerminalSetting.DISPLAY_CONTRAST);
		settingByName.put("KeypadTones", TerminalSetting.KEYPAD_TONES);
		settingByName.put("AlertTones", TerminalSetting.ALERT_TONES);
		settingByName.put("Language", TerminalSetting.LANGUAGE);
		settingByName.put("PowerMode", TerminalSetting.POWER_MANAGEMENT_MODE);
	}

	/**
	 * Uses get alone, which returns null for an unknown name and also for null, since no null key
	 * is stored. Lookup is exact, so "PowerManagementMode" and "language" both give null.
	 */
	public static TerminalSetting fromName(String otherName)
	{
		return settingByName.get(otherName);
	}
}
