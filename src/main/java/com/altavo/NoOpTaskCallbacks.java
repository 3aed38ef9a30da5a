/*
 * TaskCallbacks whose onFinished and onReset both do nothing.
 */
package com.altavo;

public class NoOpTaskCallbacks implements TaskCallbacks {
  @Override
  public void onFinished() {}

  @Override
  public void onReset() {}
}
