/*
 * Declares an abstract class with no members and nothing to run.
 */
package com.altavo;

public abstract class EmptyBase {}
