/*
 * Immutable record of a track number and its raw bytes.
 */
package app.config;

public class TrackData {
	private final int trackNum;
	private final byte[] data;
	
	public TrackData( int trackNum, byte[] data ) {
		this.trackNum = trackNum;
		this.data = data;
	}
	
	public String toString() {
		// Prints the bytes as hex, with null data shown as an empty string.
		return getClass().getCanonicalName() + "(trackNum=" + trackNum + " data='" + HexUtil.toHex( data ) + "')";
	}
}
