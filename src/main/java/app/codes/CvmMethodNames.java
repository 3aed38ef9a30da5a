package app.codes;

import app.model.CvmMethod;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps CVM methods to their protocol names and back.
 */
public abstract class CvmMethodNames {

	/**
	 * The two maps must stay exact inverses. Adding a method means one entry in each, or the name
	 * lookup and the reverse lookup drift apart.
	 */
	private static final Map nameByCvm = new HashMap();
	private static final Map cvmByName = new HashMap();

	static {
		nameByCvm.put(CvmMethod.PIN, "Pin");
		nameByCvm.put(CvmMethod.PIN_SIGNATURE, "PinSignature");
		nameByCvm.put(CvmMethod.SIGNATURE, "Signature");
		nameByCvm.put(CvmMethod.ON_DEVICE, "OnDevice");
		nameByCvm.put(CvmMethod.NO_CVM, "NoCvm");

		cvmByName.put("Pin", CvmMethod.PIN);
		cvmByName.put("PinSignature", CvmMethod.PIN_SIGNATURE);
		cvmByName.put("Signature", CvmMethod.SIGNATURE);
		cvmByName.put("OnDevice", CvmMethod.ON_DEVICE);
		cvmByName.put("NoCvm", CvmMethod.NO_CVM);
	}

	/**
	 * Returns the CVM method for the given name. In the event that cvm is
	 * neither Pin, PinSignature, Signature, OnDevice nor NoCvm, null is
	 * returned.
	 */
	public static CvmMethod cvmFromName(final String cvm) {
		// A null name also yields null, because no null key is ever stored.
		if (cvmByName.containsKey(cvm)) {
			return (CvmMethod) cvmByName.get(cvm);
		} else {
			return null;
		}
	}

}
