/*
 * Holds a fixed two-way pairing between four SoftwareComponent values and their protocol names in
 * two static maps, filled once at class load. nameOfComponent reads the component-to-name map.
 */
package app.codes;

import app.model.SoftwareComponent;
import java.util.HashMap;
import java.util.Map;

public abstract class ComponentNames {

	private static final Map nameByComponent = new HashMap();
    private static final Map componentByName = new HashMap();

	static {
		nameByComponent.put(SoftwareComponent.OS, "Os");
		nameByComponent.put(SoftwareComponent.ECR_APPLICATION, "EcrApplication");
		nameByComponent.put(SoftwareComponent.EFT_API, "EftAPI");
		nameByComponent.put(SoftwareComponent.EFT_MODULE, "EftModule");

        componentByName.put("Os", SoftwareComponent.OS);
        componentByName.put("EcrApplication", SoftwareComponent.ECR_APPLICATION);
        componentByName.put("EftAPI", SoftwareComponent.EFT_API);
        componentByName.put("EftModule", SoftwareComponent.EFT_MODULE);
	}

	/**
	 * A plain map lookup: a component with no entry, or null, gives null, since no null key is
	 * ever stored.
	 */
	public static String nameOfComponent(SoftwareComponent com) {
		return (String) nameByComponent.get(com);
	}

}
