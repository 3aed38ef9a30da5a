/*
 * Pairs ten TerminalComponent values with their protocol names in two static maps, filled once at
 * class load. deviceTypeFromName resolves a name back to its device through the reverse map.
 */
package app.codes;

import app.model.TerminalComponent;
import java.util.HashMap;
import java.util.Map;

public abstract class DeviceNames {

	private static final Map nameByDevice = new HashMap();
	/**
	 * Every entry here mirrors one in nameByDevice, so adding a device means adding it to both
	 * maps.
	 */
	private static final Map deviceByName = new HashMap();

	static {
		nameByDevice.put(TerminalComponent.TERMINAL, "Terminal");
		nameByDevice.put(TerminalComponent.EFT_APPLICATION, "EftApplication");
		nameByDevice.put(TerminalComponent.PIN_PAD, "PinPad");
		nameByDevice.put(TerminalComponent.CONTACT_READER, "ContactReader");
		nameByDevice.put(TerminalComponent.CONTACTLESS_READER, "ContactlessReader");
		nameByDevice.put(TerminalComponent.MAG_STRIPE_READER, "MagStripeReader");
		nameByDevice.put(TerminalComponent.WIFI_ADAPTER, "WifiAdapter");
		nameByDevice.put(TerminalComponent.LAN_ADAPTER, "LanAdapter");
		nameByDevice.put(TerminalComponent.BLUETOOTH_ADAPTER, "BluetoothAdapter");
		nameByDevice.put(TerminalComponent.MOBILE_ADAPTER, "MobileAdapter");
		deviceByName.put("Terminal", TerminalComponent.TERMINAL);
		deviceByName.put("EftApplication", TerminalComponent.EFT_APPLICATION);
		deviceByName.put("PinPad", TerminalComponent.PIN_PAD);
		deviceByName.put("ContactReader", TerminalComponent.CONTACT_READER);
		deviceByName.put("ContactlessReader", TerminalComponent.CONTACTLESS_READER);
		deviceByName.put("MagStripeReader", TerminalComponent.MAG_STRIPE_READER);
		deviceByName.put("WifiAdapter", TerminalComponent.WIFI_ADAPTER);
		deviceByName.put("LanAdapter", TerminalComponent.LAN_ADAPTER);
		deviceByName.put("BluetoothAdapter", TerminalComponent.BLUETOOTH_ADAPTER);
		deviceByName.put("MobileAdapter", TerminalComponent.MOBILE_ADAPTER);
	}

	/**
	 * The match is exact and case-sensitive: "PinPad" gives PIN_PAD, while "pinpad", an unknown
	 * name or null gives null, with no exception.
	 */
	public static TerminalComponent deviceTypeFromName(String name) {
		return (TerminalComponent) deviceByName.get(name);
	}

}
