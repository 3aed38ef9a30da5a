/*
 * Pairs KernelType values with integer ids in two static maps, filled once at class load.
 * kernelFromId resolves an id back to its kernel.
 */
package app.codes;

import app.model.KernelType;
import java.util.HashMap;
import java.util.Map;

public abstract class KernelIds {

	private static final Map idByKernel = new HashMap();
	private static final Map kernelById = new HashMap();

	static {
		// EMV_CONTACT is the only negative id. ENTRY_POINT is 0, and each KERNELn has id n.
		idByKernel.put(KernelType.EMV_CONTACT, -1);
        idByKernel.put(KernelType.ENTRY_POINT, 0);
        idByKernel.put(KernelType.KERNEL1, 1);
        idByKernel.put(KernelType.KERNEL2, 2);
        idByKernel.put(KernelType.KERNEL3, 3);
        idByKernel.put(KernelType.KERNEL4, 4);
        idByKernel.put(KernelType.KERNEL5, 5);
        idByKernel.put(KernelType.KERNEL6, 6);
        idByKernel.put(KernelType.KERNEL7, 7);
        kernelById.put(-1, KernelType.EMV_CONTACT);
        kernelById.put(0, KernelType.ENTRY_POINT);
        kernelById.put(1, KernelType.KERNEL1);
        kernelById.put(2, KernelType.KERNEL2);
        kernelById.put(3, KernelType.KERNEL3);
        kernelById.put(4, KernelType.KERNEL4);
        kernelById.put(5, KernelType.KERNEL5);
        kernelById.put(6, KernelType.KERNEL6);
        kernelById.put(7, KernelType.KERNEL7);
	}

	/**
	 * The int is boxed to an Integer key: 3 gives KERNEL3, while 8 or any id below -1 gives null.
	 */
	public static KernelType kernelFromId(int id) {
		return (KernelType) kernelById.get(id);
	}

}
