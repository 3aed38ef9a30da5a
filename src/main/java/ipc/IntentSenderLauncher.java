/*
 * Launches an Android IntentSender with a request code, a fill-in intent, flag mask and values,
 * extra flags and an options bundle; a send failure surfaces as SendIntentException.
 */
package ipc;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public interface IntentSenderLauncher {
  void startIntentSender(IntentSender intent,
                         int requestCode,
                         Intent fillInIntent,
                         int flagsMask,
                         int flagsValues,
                         int extraFlags,
                         Bundle options) throws IntentSender.SendIntentException;
}
