/*
 * Empty abstract base class with no members, fields or methods.
 */
package com.altavo;

public abstract class AbstractHelper {
}
