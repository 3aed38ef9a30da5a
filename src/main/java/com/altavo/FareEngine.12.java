package com.altavo;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Keeps trip and fare state in static fields that every caller of the class shares.
 */
public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private boolean fareRunning = false;
	static Locale displayLocale;
	static SharedPreferences.Editor prefsEditor;
	PowerManager powerManager;
	static int maxSpeed = 90;
	long lastUpdate = 0;
	public static String stopAction = "ACTION_STOP_BACKGROUNDAPPRECEIVER";
	public ImageView statusIcon = null;
	static ArrayList cachedLocations = new ArrayList<>();
	public static boolean running = false;
	static int currentStep = 1;
	Timer timer = null;
	int currentState = -1;
	static ArrayList<tarifdata> tariffList = new ArrayList<tarifdata>();
	static ArrayList<Date> tariffChangeTimes = new ArrayList<Date>();
	static String addressText = "";
	static int errorCount = 0;
	static String lastStatus = "";
	static double lastSpeed = 0;
	static boolean finishedTrip = false;
	static String closestDefault = "";
	static boolean requireWorkerThread = false;
	static boolean startAddressReady = false;
	static boolean endAddressReady = false;
	static String fromAddress = "";
	static String endAddressText = "";
	static Address endAddress = null;
	static Address startAddress = null;
	public static boolean ttsReady = false;
	static String lastSpoken = "";
	static Intent serviceIntent = null;
	static ArrayList errorLog = new ArrayList<>();
	SimpleDateFormat timeFormat;
	long nextSendTime;
	Thread geoThread;
	static LatLng lastLatLng = null;
	static LatLng endLocation = null;
	static String currentTariffName = "";
	static boolean isStopped = true;
	static int statusCounter = 0;
	/**
	 * Carries state between formatFareSummary calls while lines are built; firstIndex and
	 * lastIndex are positions in the line list, -1 until set.
	 */
	public static class FareSummary
	{
		double amount = 0;
		double startingChargeIncludes = 0;
		boolean chargeLevelReached = false;
		String rateAtChargeLevel = "";
		int firstIndex = -1;
		int lastIndex = -1;
	}
	static int activeTariffIndex = -1;

	// Builds the display lines describing every tariff in use during the trip.
	public static ArrayList buildTariffLines() {

	    ArrayList<SpannableString> tariffLines = new ArrayList<>();
	    DateFormat timeFormatter = new SimpleDateFormat("HH:mm", FareEngine.displayLocale);
	    // One summary is shared by all tariffs, so flags, rate text and line indexes set for an
	    // earlier tariff stay in effect for later ones.
	    FareSummary fareSummary = new FareSummary();

	    boolean hasTariffRows = false;

	    for (int tariffIndex = 0; tariffIndex < FareEngine.tariffList.size(); tariffIndex++) {

	        tarifdata tariffData = FareEngine.tariffList.get(tariffIndex);

	        // tariffChangeTimes is read at the same index as tariffList, so it needs an entry for
	        // every tariff after the first.
	        if (tariffIndex != 0) {
	            CharSequence tariffChangeText =
	                AppUtils.getResourceString(R.string.appname2)
	                    + " "
	                    + timeFormatter.format(FareEngine.tariffChangeTimes.get(tariffIndex));
	            tariffLines.add(new SpannableString(tariffChangeText));
	        }

	        CharSequence tariffHeader =
	            AppUtils.getResourceString(R.string.vestgizmo)
	                + " "
	                + tariffData.toString();

	        SpannableString tariffHeaderSpannable = new SpannableString(tariffHeader);
	        tariffHeaderSpannable.setSpan(
	            new StyleSpan(Typeface.BOLD),
	            0,
	            tariffHeaderSpannable.length(),
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
	        );

	        tariffLines.add(tariffHeaderSpannable);
	        fareSummary.startingChargeIncludes = tariffData.area_startingcharge_includes;

	        String distanceUnitText =
	            tariffData.area_meas_unit.equals("K")
	                ? AppUtils.getResourceString(R.string.perkmtext)
	                : AppUtils.getResourceString(R.string.permitext);

	        // Shows 2 to 4 decimals: 1.5 gives "1.50", 1.23456 gives "1.2346".
	        DecimalFormat priceFormat = new DecimalFormat("###0.00##");

	        if (tariffData.area_startingcharge != 0) {

	            String startingChargeText =
	                AppUtils.getResourceString(R.string.startingcharge)
	                    + AppUtils.moneyFormat.format(tariffData.area_startingcharge)
	                    + " "
	                    + tariffData.area_ccy;

	            boolean hasIncludedDistance = false;

	            // Above 200 the included amount is not shown; the line becomes the long-distance
	            // label with the starting charge.
	            if (fareSummary.startingChargeIncludes > 200) {
	                startingChargeText =
	                    AppUtils.getResourceString(R.string.longdistancetrip)
	                        + " "
	                        + AppUtils.moneyFormat.format(tariffData.area_startingcharge)
	                        + " "
	                        + tariffData.area_ccy;
	                hasIncludedDistance = true;
	            } else if (fareSummary.startingChargeIncludes != 0) {
	                startingChargeText +=
	                    AppUtils.getResourceString(R.string.includes)
	                        + priceFormat.format(fareSummary.startingChargeIncludes)
	                        + " "
	                        + distanceUnitText;
	                hasIncludedDistance = true;
	            }

	            // After an included distance this value is worded as an extra charge, otherwise as
	            // included.
	            if (tariffData.area_startingcharge_includes_type != 0) {

	                // Shows 0 to 2 decimals: 2.0 gives "2", 2.5 gives "2.5".
	                DecimalFormat surchargeFormat = new DecimalFormat("###0.##");

	                if (hasIncludedDistance) {
	                    startingChargeText +=
	                        " "
	                            + AppUtils.getResourceString(R.string.extrachargeof)
	                            + " "
	                            + surchargeFormat.format(tariffData.area_startingcharge_includes_type)
	                            + " "
	                            + AppUtils.getResourceString(R.string.permile);
	                } else {
	                    startingChargeText +=
	                        AppUtils.getResourceString(R.string.includes)
	                            + " "
	                            + surchargeFormat.format(tariffData.area_startingcharge_includes_type)
	                            + " "
	                            + AppUtils.getResourceString(R.string.permile);
	                }
	            }

	            // The starting-charge text is built for every tariff but added only for the first
	            // one.
	            if (tariffIndex == 0) {
	                tariffLines.add(new SpannableString(startingChargeText));
	            }
	        }

	        if (
	            tariffData.area_unit_dist1 != 0
	                || tariffData.area_price1 != 0
	                || tariffData.area_unit_time1 != 0
	        ) {
	            CharSequence formattedTariff =
	                formatFareSummary(
	                    tariffData.area_unit_dist1,
	                    tariffData.area_price1,
	                    tariffData.area_unit_time1,
	                    distanceUnitText,
	                    tariffData.area_limit1,
	                    tariffData.area_unit_limit_type1,
	                    fareSummary
	                );

	            // Concatenating with "" turns the formatted text into a String, so any spans it
	            // carried are not kept.
	            tariffLines.add(new SpannableString("" + formattedTariff));

	            // firstIndex comes only from the step-1 line; later steps move only lastIndex.
	            if (tariffData.area_limit1 != 0) {
	                fareSummary.firstIndex = tariffLines.size() - 1;
	            }

	            if (tariffData.area_limit1 != 0) {
	                fareSummary.lastIndex = tariffLines.size() - 1;
	            }

	            // Step 2 is considered only when step 1 was shown and has a non-zero limit; each
	            // later step needs the previous step's limit to be non-zero.
	            hasTariffRows = tariffData.area_limit1 != 0;
	        }

	        // Each further price step is shown only while the previous step has a limit.
	        if (hasTariffRows) {

	            // The flag for the next step comes from this step's limit before checking whether
	            // this step has any values, so a step with no values but a non-zero limit still
	            // lets the next step be shown.
	            hasTariffRows =
	                tariffData.area_limit2 != 0;

	            if (
	                tariffData.area_unit_dist2 != 0
	                    || tariffData.area_price2 != 0
	                    || tariffData.area_unit_time2 != 0
	            ) {
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist2,
	                        tariffData.area_price2,
	                        tariffData.area_unit_time2,
	                        distanceUnitText,
	                        tariffData.area_limit2,
	                        tariffData.area_unit_limit_type2,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));

	                if (tariffData.area_limit2 != 0) {
	                    fareSummary.lastIndex = tariffLines.size() - 1;
	                }
	            }
	        }

	        if (hasTariffRows) {

	            hasTariffRows =
	                tariffData.area_limit3 != 0;

	            if (
	                tariffData.area_unit_dist3 != 0
	                    || tariffData.area_price3 != 0
	                    || tariffData.area_unit_time3 != 0
	            ) {
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist3,
	                        tariffData.area_price3,
	                        tariffData.area_unit_time3,
	                        distanceUnitText,
	                        tariffData.area_limit3,
	                        tariffData.area_unit_limit_type3,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));

	                if (tariffData.area_limit3 != 0) {
	                    fareSummary.lastIndex = tariffLines.size() - 1;
	                }
	            }
	        }

	        if (hasTariffRows) {

	            hasTariffRows =
	                tariffData.area_limit4 != 0;

	            if (
	                tariffData.area_unit_dist4 != 0
	                    || tariffData.area_price4 != 0
	                    || tariffData.area_unit_time4 != 0
	            ) {
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist4,
	                        tariffData.area_price4,
	                        tariffData.area_unit_time4,
	                        distanceUnitText,
	                        tariffData.area_limit4,
	                        tariffData.area_unit_limit_type4,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));

	                if (tariffData.area_limit4 != 0) {
	                    fareSummary.lastIndex = tariffLines.size() - 1;
	                }
	            }
	        }

	        if (hasTariffRows) {

	            if (
	                tariffData.area_unit_dist5 != 0
	                    || tariffData.area_price5 != 0
	                    || tariffData.area_unit_time5 != 0
	            ) {
	                // Step 5 has no limit of its own: it passes 0, reuses step 4's limit type and
	                // always becomes the last line of the step range.
	                CharSequence formattedTariff =
	                    formatFareSummary(
	                        tariffData.area_unit_dist5,
	                        tariffData.area_price5,
	                        tariffData.area_unit_time5,
	                        distanceUnitText,
	                        0,
	                        tariffData.area_unit_limit_type4,
	                        fareSummary
	                    );

	                tariffLines.add(new SpannableString(formattedTariff));
	                fareSummary.lastIndex = tariffLines.size() - 1;
	            }
	        }

	        // Shown only when step 1 has no time unit; the non-zero area_slow_seconds check also
	        // keeps the division below from dividing by zero.
	        if (
	            tariffData.area_slow_surch != 0
	                && tariffData.area_unit_time1 == 0
	                && tariffData.area_slow_seconds != 0
	        ) {

	            String lowSpeedText =
	                AppUtils.getResourceString(R.string.itoglurchargeof);

	            // Scales the surcharge to 60 seconds: 0.50 per 30 seconds gives 60 / 30 × 0.50 =
	            // 1.00, shown with the per-minute label.
	            double hourlySurcharge =
	                (60.0 / tariffData.area_slow_seconds)
	                    * tariffData.area_slow_surch;

	            lowSpeedText +=
	                AppUtils.moneyFormat.format(hourlySurcharge)
	                    + " "
	                    + tariffData.area_ccy
	                    + " "
	                    + AppUtils.getResourceString(R.string.permin);

	            DecimalFormat speedFormat = new DecimalFormat("##0");

	            // 1 shows the stationary text, 999 adds no speed text, any other value shows one
	            // less, so 20 shows as 19.
	            if (tariffData.area_slow_speed == 1) {
	                lowSpeedText += AppUtils.getResourceString(R.string.stationary);
	            } else if (tariffData.area_slow_speed != 999) {
	                lowSpeedText +=
	                    AppUtils.getResourceString(R.string.butlessthan)
	                        + (tariffData.area_slow_speed - 1);
	            }

	            tariffLines.add(new SpannableString(lowSpeedText));
	        }

	        if (tariffData.area_mincharge != 0) {

	            // Line breaks in the label become spaces so the entry stays on one line.
	            String minimumChargeLabelNoBreaks =
	                AppUtils.getResourceString(R.string.total)
	                    .replaceAll("\n", " ");

	            tariffLines.add(
	                new SpannableString(
	                    minimumChargeLabelNoBreaks
	                        + ": "
	                        + AppUtils.moneyFormat.format(tariffData.area_mincharge)
	                        + " "
	                        + tariffData.area_ccy
	                )
	            );
	        }

	        if (
	            tariffData.area_wait_price != 0
	                && tariffData.area_wait_min != 0
	        ) {

	            String waitingText =
	                AppUtils.getResourceString(R.string.rushdtext);

	            DecimalFormat waitFormat = new DecimalFormat("###0.##");

	            // Scales the price to 60 units: a wait price of 5.00 with area_wait_min 15 gives
	            // 60 / 15 × 5.00 = 20.00.
	            double hourlyWaitingRate =
	                (60.0 / tariffData.area_wait_min)
	                    * tariffData.area_wait_price;

	            waitingText +=
	                " "
	                    + AppUtils.moneyFormat.format(hourlyWaitingRate)
	                    + " "
	                    + tariffData.area_ccy;

	            if (tariffData.area_wait_after != 0) {
	                waitingText +=
	                    AppUtils.getResourceString(R.string.after)
	                        + waitFormat.format(tariffData.area_wait_after)
	                        + AppUtils.getResourceString(R.string.minutes);
	            }

	            tariffLines.add(new SpannableString(waitingText));
	        }

	        // When all step lines share the same rate text, move it once to the first line.
	        if (fareSummary.chargeLevelReached && !fareSummary.rateAtChargeLevel.isEmpty()) {

	            boolean allContainRate = true;

	            // Requires firstIndex to be a valid line index; it is set only by a step-1 line
	            // with a non-zero limit.
	            for (
	                int lineIndex = fareSummary.firstIndex;
	                lineIndex <= fareSummary.lastIndex;
	                lineIndex++
	            ) {

	                SpannableString firstLine =
	                    (SpannableString) tariffLines.get(lineIndex);

	                if (!firstLine.toString().contains(fareSummary.rateAtChargeLevel)) {
	                    allContainRate = false;
	                    break;
	                }
	            }

	            if (allContainRate) {

	                for (
	                    int lineIndex = fareSummary.firstIndex;
	                    lineIndex <= fareSummary.lastIndex;
	                    lineIndex++
	                ) {

	                    SpannableString firstLine =
	                        (SpannableString) tariffLines.get(lineIndex);

	                    // Each line in the range keeps only the text before the first occurrence
	                    // of the rate; anything after the rate is removed too.
	                    CharSequence newFirstLine =
	                        firstLine.toString().substring(
	                            0,
	                            firstLine
	                                .toString()
	                                .indexOf(fareSummary.rateAtChargeLevel)
	                        );

	                    tariffLines.set(lineIndex, new SpannableString(newFirstLine));
	                }

	                CharSequence modifiedFirstLine =
	                    ((SpannableString) tariffLines.get(0)).toString()
	                        + " "
	                        + fareSummary.rateAtChargeLevel;

	                tariffLines.set(0, new SpannableString(modifiedFirstLine));
	            }
	        }
	    }

	    return tariffLines;
	}

	/**
	 * Gathers the login and stored driver details and passes them to sendDetails.
	 */
	public static void sendDriverDetails() {
		// Only send while the activity's worker thread runs, if that is required.
		if (requireWorkerThread) {
			AppUtils.getActivity();
			if (AltaVoActivity.workerThread == null) return;
			AppUtils.getActivity();
			if (!AltaVoActivity.workerThread.isAlive()) return;
		}
		String username   = AppUtils.getLoginUsername();
		String drivername = AppUtils.prefs.getString("drivername", "");
		String licence    = AppUtils.prefs.getString("licence", "");
		String imgpath    = "";
		Drawable logoIcon = null;
		String password   = AppUtils.getLoginPassword();
		sendDetails(username, drivername, licence, imgpath, logoIcon, password);
	}

	// Resolves the trip's start ("1") or end ("2") point to an address.
	public static void reverseGeocode(String type) {
		List<Address> addresses = null;
		Geocoder geocoder;
		// If the Geocoder cannot be created, the error is recorded and neither ready flag is set.
		try {
			geocoder = new Geocoder(MyApp.getAppContext(), AppUtils.getLocale());
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			return;
		}

		try {
			// Leaves only when the geocoder answers, the fallback lookup returns a list, or a stop
			// condition returns.
			while (true) {
				try {
					if (type.equals("1")) {
						DebugLog.logBreadcrumb("I=GEOC1->" + lastLatLng.latitude + " , " + lastLatLng.longitude);
						addresses = geocoder.getFromLocation(lastLatLng.latitude, lastLatLng.longitude, 1);
						break;
					} else if (type.equals("2")) {
						DebugLog.logBreadcrumb("I=GEOC2->" + endLocation.latitude + " , " + endLocation.longitude);
						addresses = geocoder.getFromLocation(endLocation.latitude, endLocation.longitude, 1);
						break;
					}
					// any other type keeps looping
				} catch (Exception ex) {
					DebugLog.logBreadcrumb("I=GEOCException->" + ex.getLocalizedMessage());
					if (type.equals("1")) {
						// When the geocoder fails after the trip has stopped, the start is marked
						// ready with no address and the lookup ends.
						if (isStopped) {
							startAddressReady = true;
							return;
						}
						// A null lastLatLng throws again here, outside the inner handler, so it
						// reaches the outer handler and is recorded.
						addresses = lookupAddresses(lastLatLng.latitude, lastLatLng.longitude);
					} else if (type.equals("2")) {
						// Unless PROCESSINGSTOPPED is true, a failed end lookup is marked ready
						// without an address and given up.
						if (!AppUtils.prefs.getBoolean("PROCESSINGSTOPPED", false)) {
							endAddressReady = true;
							return;
						}
						addresses = lookupAddresses(endLocation.latitude, endLocation.longitude);
					} else {
						return;
					}
					if (addresses != null) break;
					// fallback lookup failed too: wait and retry the geocoder
					try { Thread.sleep(2000L); } catch (InterruptedException ie) { return; }
				}
			}

			// A null or empty result returns without setting either ready flag.
			if (addresses == null) return;
			if (addresses.size() == 0) return;
			Address address = addresses.get(0);
			StringBuilder addressStr = AppUtils.formatAddress(address);
			DebugLog.logBreadcrumb("I=GEOCR->" + addressStr);

			if (type.equals("1")) {
				// The country is stored whenever one is present, in any country.
				String countryCode = address.getCountryCode();
				if (countryCode != null)
					AppUtils.setLoginString("COUNTRYFROMSTARTOFTRIP", countryCode);
				// A Finnish country code outside the special region sets NOTINFINLAND; commit
				// writes synchronously, and prefsEditor must already be set.
				if (countryCode != null && countryCode.equals("FI") && !AppUtils.isSpecialRegion()) {
					DebugLog.logBreadcrumb("I=NOT_TO_BE_USED_IN_FINLAND!");
					prefsEditor.putString("NOTINFINLAND", "Y");
					prefsEditor.commit();
				}
				// The address fields are filled before the ready flag is set.
				startAddress = address;
				startAddressReady = true;
				fromAddress = addressStr.toString();
				// Exceptions from refreshing the screen are ignored; the address is already
				// stored.
				try { AppUtils.getActivity().refreshTripAddresses(); } catch (Exception e) { }
			}

			if (type.equals("2")) {
				endAddress      = address;
				endAddressText  = addressStr.toString();
				endAddressReady = true;
				try { AppUtils.getActivity().refreshTripAddresses(); } catch (Exception e) { }
			}

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

}
