/*
 * Holds a header mode and a read-only view over the given property map, keeping a null map as
 * null; the class offers no getters.
 */
package app.config;

import app.model.WakeOnLanMode;

import java.util.Collections;
import java.util.Map;

public class AdditionalData {

    private final WakeOnLanMode header;
    private final Map properties;
    
	public AdditionalData(WakeOnLanMode header, Map properties) {
		super();
		this.header = header;
        if (properties != null) {
            this.properties = Collections.unmodifiableMap(properties);
        } else {
            this.properties = null;
        }
	}

	
}
