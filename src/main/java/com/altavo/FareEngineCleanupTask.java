/*
 * Clears stored fare-engine entries through the shared FareEngine preferences editor, resets the
 * extras entry to a resource text instead of deleting it, then commits and records a breadcrumb.
 * Because it is a Runnable, callers can hand it to a thread or handler.
 */
package com.altavo;

public class FareEngineCleanupTask implements Runnable {

	@Override
	public void run() {
		FareEngine.prefsEditor.remove("MYTAXICONTROLTOAST");
		FareEngine.prefsEditor.remove("MYTAXICONTROLALERT");
		FareEngine.prefsEditor.remove("UPDATERUNS");
		FareEngine.prefsEditor.remove("SHOWTARIFFDETAIL");
		FareEngine.prefsEditor.remove("MAINDESCTEXTCOLOR");
		FareEngine.prefsEditor.remove("SLOWTRAFFIC");
		FareEngine.prefsEditor.remove("PRICEALPHA");
		FareEngine.prefsEditor.remove("MINCHARGESAVE");
		FareEngine.prefsEditor.remove("STOPPEDAFTERMEMORY");
		FareEngine.prefsEditor.remove("WRONGTARIFF");
		FareEngine.prefsEditor.remove("PRICEACCRUEDENGINE");
		FareEngine.prefsEditor.remove("PRICEACCRUEDWITHEXTRAS");
		FareEngine.prefsEditor.remove("CURRENTSPEED");
		FareEngine.prefsEditor.remove("DISTANCEACCRUED");
		FareEngine.prefsEditor.remove("WEGSTRECKE");
		FareEngine.prefsEditor.remove("AVERAGESPEED");
		FareEngine.prefsEditor.remove("TIMEWAITED");
		// This key is written, not removed, so after cleanup it holds the default extras text
		// rather than being absent.
		FareEngine.prefsEditor.putString("EXTRASENGINE", AppUtils.getResourceString(R.string.fareengine_sebv_extrason));
		FareEngine.prefsEditor.remove("WAITINGMODEVISIBLE");
		FareEngine.prefsEditor.remove("WAITINGMODETEXT");
		FareEngine.prefsEditor.remove("HEREIAM");
		FareEngine.prefsEditor.remove("HEREIAMSETPOSITION");
		FareEngine.prefsEditor.remove("ENDOFTRIPBUTTONTEXT");
		FareEngine.prefsEditor.remove("ENDOFTRIPBUTTONVISIBILITY");
		FareEngine.prefsEditor.remove("NOTINFINLAND");
		// The edits above stay queued in the shared editor until this commit, which also writes
		// any other edits pending on that editor.
		FareEngine.prefsEditor.commit();

		DebugLog.logBreadcrumb("I=removeFareEngineStuff_END");
	}
}
