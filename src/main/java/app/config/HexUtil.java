/*
 * Converts between byte arrays and uppercase hexadecimal text, two characters per byte with the
 * high nibble first. toHex turns null into an empty string, and hexToBytes accepts upper and lower
 * case letters.
 */
package app.config;

/**
 * Convert raw byte buffer to hex string and vice versa
 * 
 *
 */
public abstract class HexUtil {
	
	public static String toHex(byte[] bytes) {
		String result = "";
		if (bytes != null )
			result = bytesToHex( bytes );
		return result;
	}
		
	public static String bytesToHex(byte[] bytes) {
		int i, n;
		StringBuilder sb = new StringBuilder();
		char ch;

		for (i = 0; i < bytes.length; i++) {
			// high nibble
			n = (bytes[i] & 0xF0) >> 4;
			if (n < 10) {
				n = n + 48;
				ch = (char) n;
				sb.append(ch);
			} else {
				n = n + 55; // 'A'-10
				ch = (char) n;
				sb.append(ch);

			}

			// low nibble
			n = bytes[i] & 0x0F;
			if (n < 10) {
				n = n + 48;
				ch = (char) n;
				sb.append(ch);
			} else {
				n = n + 55; // 'A'-10
				ch = (char) n;
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	
	public static byte[] hexToBytes(String hexStr) {
		int len = hexStr.length();
        	// Two characters make one byte, so "0aFF" yields two bytes, 0x0A and 0xFF.
        	len /= 2;
		byte[] bytes = new byte[len];

        	for (int i = 0; i < bytes.length; i++)
			bytes[i] = 0;
		int i = 0; // char idx
		// shift of the current nibble: 4 for the high nibble, 0 for the low one
		int nibbleFlag = 4;
		int val = 0;
		int b;
		int byteNdx = 0;
		// Characters outside the three hex ranges set no bits but still use up a nibble position,
		// so they read as zero.
		for (i = 0; i < hexStr.length(); i++) {
		    b = hexStr.charAt(i);
			if (b >= '0' && b <= '9') {
				val = b - '0';
				bytes[byteNdx] = (byte) ((bytes[byteNdx] & 0xFF) | ((val & 0xFF) << nibbleFlag));
			} else if (b >= 'a' && b <= 'f') {
				val = b - 'a' + 10;
				bytes[byteNdx] = (byte) ((bytes[byteNdx] & 0xFF) | ((val & 0xFF) << nibbleFlag));
			} else if (b >= 'A' && b <= 'F') {
				val = b - 'A' + 10;
				bytes[byteNdx] = (byte) ((bytes[byteNdx] & 0xFF) | ((val & 0xFF) << nibbleFlag));
			}
			if (nibbleFlag == 4) {
				nibbleFlag = 0;
			} else {
				byteNdx++;
				nibbleFlag = 4;
			}
		}
		return bytes;
	}

}
