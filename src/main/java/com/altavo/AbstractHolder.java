/*
 * Abstract base class that declares no fields, constructors or methods.
 */
package com.altavo;

public abstract class AbstractHolder {
}
