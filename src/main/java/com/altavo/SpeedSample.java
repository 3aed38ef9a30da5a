/*
 * Plain serializable, cloneable holder pairing an elapsed-time long with a double value.
 */
package com.altavo;

import java.io.Serializable;

public class SpeedSample implements Cloneable, Serializable {
	long elapsedTime;
	double value;
	
}
