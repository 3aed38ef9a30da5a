/*
 * Declares an empty abstract base type with no members.
 */
package com.altavo;

public abstract class TaskBase {
}
