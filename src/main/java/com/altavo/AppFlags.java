/*
 * Exposes one public static boolean flag, false until something assigns it.
 */
package com.altavo;

public abstract class AppFlags {

	public static boolean enabled;

}
