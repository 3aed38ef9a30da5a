/*
 * Two static maps, fixed at class load, hold the name pairs for JPEG, PNG and BMP. Only the
 * name-to-format direction is read, by imageFormatFromName.
 */
package app.codes;

import app.model.ImageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps image formats to their protocol names and back.
 */
public abstract class ImageFormatNames {
	
	private static final Map nameByFormat = new HashMap();
	private static final Map formatByName = new HashMap();

	static {
		nameByFormat.put(ImageFormat.JPEG, "Jpeg");
		nameByFormat.put(ImageFormat.PNG, "Png");
		nameByFormat.put(ImageFormat.BMP, "Bmp");
		formatByName.put("Jpeg", ImageFormat.JPEG);
		formatByName.put("Png", ImageFormat.PNG);
		formatByName.put("Bmp", ImageFormat.BMP);
	}

	/**
	 * The match is exact and case-sensitive: "Png" gives PNG, while "png", any other name or null
	 * gives null.
	 */
	public static ImageFormat imageFormatFromName(String name) {
		return (ImageFormat) formatByName.get(name);
	}

}
