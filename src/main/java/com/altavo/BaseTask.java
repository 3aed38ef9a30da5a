/*
 * Abstract base type with no members beyond a no-argument constructor.
 */
package com.altavo;

public abstract  class BaseTask {

    public BaseTask() {}

}
