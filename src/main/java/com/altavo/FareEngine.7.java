package com.altavo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.PolylineOptions;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Semaphore;

/**
 * Service that turns two FareState accumulators, dataLogger and obdFare, into display values
 * stored in SharedPreferences.
 */
public class FareEngine extends Service implements

		SharedPreferences.OnSharedPreferenceChangeListener {
	
	static SharedPreferences.Editor prefsEditor;
	static String language ="en";
	static boolean active=false;
	public static DeviceStateHelper fareFormatter;

	static FareState dataLogger;
	static FareState obdFare;
	public static com.google.android.gms.location.i_2 locationClient;
	static tarifdata currentTariff;
	/**
	 * Starts with no permits. Each refresh releases one permit and then acquires it back at the
	 * end.
	 */
	static final Semaphore cycleLock = new Semaphore(0);
	static PolylineOptions polylineOptions = null;
	static mapping.MapPolyline obdSink = null;
	static Map geofenceMap = null;
	static Notification builtNotification = null;
	public static String detailText = "";
	public static boolean distanceBased = false;
	static boolean slowTrafficFlag = false;
	static boolean normalTrafficFlag = false;
	static boolean engineRunning=false;
	static double distanceTotal=0.0;
	static double obdPrice=0.0;
	static String addressText="";
	static String lastError = "";
	static String lastStatus= "";
	static Date lastDate = null;
	static int trafficCounter = 0;

	static SharedPreferences preferences =null;
	static boolean calcRunning=false;

	static ArrayList locationHistory= new ArrayList();
	static ArrayList obdSamples= new ArrayList();
	static int gpsSampleIndex = 0;
	static int obdSampleIndex = 0;
	static boolean delayedFlag = false;
	static String minChargeNote="";
	static boolean ratingNoticeShown = false;
	static String currentTariffName="";
	static boolean dateToggle = false;
	static boolean firstFare = false;
	static boolean carOn = true;
	static boolean counting=true;
	static float gpsPastWindow =Float.MAX_VALUE;
	static double accruedPrice2 = 0.0;
	static boolean useFixedPrice=false;
	static double fixedPrice=0.0;
	/**
	 * -1 makes sure the first cycle accepts whatever price it computes.
	 */
	static double enginePrevPrice=-1.0;
	/**
	 * Previous OBD price. Like enginePrevPrice, it starts at -1 so the first OBD cycle is not held
	 * up.
	 */
	static double maxSpeed2=-1.0;
	static double priceSetting=0.0;
	static int activeTariffIndex = -1;
	static double baseCharge = -1.0;
	static double alternateMinimum = -1.0;
	static double tipAmount = 0.0;
	static double amdAmount =0.0;


	static boolean allowNetwork = true;
	public TextView fareLabel;
	public TextView fareLabel2;
	public TextView distanceLabel;
	public ImageView statusIcon = null;
	public View panelView = null;
	public TextView fareText = null;
	public TextView assignedText = null;
	public View overlayView = null;
	Timer timer=null;
	String currencyText="";
	int currentState2=-1;
	double speedFactor =1.0;
	double calibrationNew =1.0;
	AlertDialog dialog=null;
	int idleState;
	String lastKey;
	long startTime;
	Location lastLocation;
	SimpleDateFormat timeFormat;
	boolean isObdMaster;

	/**
	 * Reads the whole stream as UTF-8 and always closes it, even when reading fails. A null stream
	 * gives "".
	 */
	public static String readStream(InputStream inStream) throws IOException {
		String result = "";
		if (inStream != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(inStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				inStream.close();
			}
			result = writer.toString();
		}
		return result;
	}
	/**
	 * Recomputes the running fare from the dataLogger totals and publishes it, with speed,
	 * distance and wait text, through SharedPreferences keys.
	 */
	public static void refreshEnginePrice() {

		if (AppUtils.prefs.getBoolean("PROCESSINGSTOPPED", false) == true) {
			return;
		}

		// while samples are still being replayed, only every fifth one refreshes the display
		if (gpsSampleIndex + 1 < locationHistory.size() && !AppUtils.isPrinterConnected()) {
			String priceAlpha = preferences.getString("PRICEALPHA","1");
			int samplePos = AppUtils.busy ? obdSampleIndex : gpsSampleIndex;
			if (samplePos < (AppUtils.busy ? (obdSamples.size()-11) : (locationHistory.size()-11))) {
				if(!priceAlpha.equals("0.4")) {
					prefsEditor.putString("PRICEALPHA","0.4");
					prefsEditor.commit();
				}
			} else {
				if (!priceAlpha.equals("1")) {
					prefsEditor.putString("PRICEALPHA","1");
					prefsEditor.commit();
				}
			}

			if((samplePos%5)!=0) {
				return;
			}
		}

		boolean arrived=carOn;
		double extras = 0.0;
		if(dataLogger.approachFeeActive) {
			if(currentTariff.accrueatend==false) {
				// The approach fee is added only when the tariff does not accrue it at the end,
				// and only after more than 20 m or 20 driven seconds.
				if(dataLogger.distanceMeters>20 || dataLogger.drivenSeconds>20) {
					//do not show the approach fee until a certain distance has been travelled and/or wait time has elapsed
					extras = dataLogger.approachFee;
				}
			}
		}

		String newReport = "uptxm->tot="+dataLogger.meterTotal+" a->"+ extras +" wp->"+dataLogger.waypointCharge+" imp->"+dataLogger.impulseCharge+" sl->"+dataLogger.slowCharge+" ber->"+dataLogger.berCharge;
		double newPrice = (dataLogger.meterTotal+ extras +dataLogger.waypointCharge+dataLogger.impulseCharge+dataLogger.slowCharge+dataLogger.berCharge);
		double distanceKm = ((float) dataLogger.distanceMeters)/1000.0f;
		// area_gaz is charged per km. 0.5 over 3400 m adds 1.7.
		newPrice = newPrice + currentTariff.area_gaz * distanceKm;

		newPrice = newPrice+dataLogger.waitCharge;

		newReport += " gaz->"+currentTariff.area_gaz+
				" wt->"+dataLogger.waitCharge;

		if (currentTariff.area_tax_amount!=0f) {
			if (currentTariff.area_tax_type.equals("F")) {
				dataLogger.taxAmount=currentTariff.area_tax_amount;
			}

			// The percentage applies to everything summed so far, including the wait charge,
			// before rounding. A value of 10 on 20.0 gives 2.0. A type other than "F" or "P"
			// leaves the previous taxAmount in place.
			if (currentTariff.area_tax_type.equals("P")) {
				dataLogger.taxAmount = (currentTariff.area_tax_amount / 100f) * newPrice;

			}
		} else dataLogger.taxAmount = 0.0;

		newPrice +=dataLogger.taxAmount;
		newReport+=" tax->"+ dataLogger.taxAmount;

		if (newPrice < 0) {
			newPrice = 0;
		}

		if(currentTariff.roundamount!=0) {
			if (currentTariff.rounddown || currentTariff.roundup) {
				// Math.round snaps to the nearest multiple, and the result is kept only if it
				// moves in an allowed direction. With a step of 0.5, 12.3 becomes 12.5 under
				// roundup, and 12.2 becomes 12.0 under rounddown. Under roundup, 12.1 stays 12.1,
				// because the nearest multiple, 12.0, is lower.
				double roundedPrice = Math.round(newPrice / currentTariff.roundamount)*currentTariff.roundamount;
				if ((currentTariff.rounddown && roundedPrice<newPrice) || (currentTariff.roundup && roundedPrice>newPrice)) {
					newPrice = roundedPrice;
				}
			}
			newReport+=" rnd->"+newPrice;
		}


		// the price never drops below the previous one
		if (!(enginePrevPrice > newPrice)) {

		} else {
			newReport+=" prev->"+enginePrevPrice;
			newPrice =enginePrevPrice;
		}

		if (newPrice > currentTariff.area_maxcharge) {
			newPrice = currentTariff.area_maxcharge;
		}

		// The minimum charge is forced only when AppUtils says to show it immediately. Otherwise a
		// lower running price is shown as is.
		if (newPrice < currentTariff.area_mincharge && AppUtils.isShowMinChargeImmediately() ==true) {
			newPrice = currentTariff.area_mincharge;
		}

		enginePrevPrice=newPrice;

		distanceTotal=enginePrevPrice;
		accruedPrice2 = computeExtrasTotal();
		double accruedValue;

		double currentPrice;
		if(useFixedPrice == false) {
			currentPrice = AppUtils.parseDoubleOrDefault(newPrice, addressText);
		} else {
			// fixed seed price instead of the computed one
			currentPrice = fixedPrice;
			newReport+=" seed->"+fixedPrice;
		}

		if (currentPrice != baseCharge) {
			baseCharge = currentPrice;
		}

		// The displayed meter is the base price plus the AMD and tip amounts. The extras total is
		// added only to the second string.
		accruedValue = baseCharge+amdAmount+tipAmount;
		newReport+=" MTR->"+baseCharge+" AMD->"+amdAmount+" TIP->"+tipAmount;
		DebugLog.logBreadcrumb(newReport);

		// AppUtils.busy decides which source publishes the display values. This method publishes
		// only when busy is false, and refreshObdPrice only when it is true.
		if (AppUtils.busy == false) {
			prefsEditor.putString("HEREIAM", ""+System.currentTimeMillis());
			prefsEditor.commit();
			String slowTraf = preferences.getString("SLOWTRAFFIC", "N");

			normalTrafficFlag= false;
			slowTrafficFlag = false;

			// The slow and normal flags follow carOn only while trafficCounter is 0. Otherwise
			// both stay false.
			if(trafficCounter==0) {
				slowTrafficFlag=arrived;
				normalTrafficFlag=arrived==true?false:true;
			}

			engineRunning=true;

			if( (arrived==true) && (trafficCounter==0) ) {
				if(slowTraf.equals("Y")==false) {
					prefsEditor.putString("SLOWTRAFFIC", "Y");
					prefsEditor.commit();
				}

			} else {

				if(slowTraf.equals("Y")) {
					prefsEditor.putString("SLOWTRAFFIC", "N");
					prefsEditor.commit();
				}

			}
			String sacc2 = "";
			String sacc3 = "";
			if (allowNetwork == false) {
				sacc2 = formatFare(accruedValue);
				sacc3 = formatFare(accruedValue + accruedPrice2);

			} else {
				sacc2 = AppUtils.moneyFormat.format(accruedValue);

				if (distanceBased && (!AppUtils.busy)) {
					sacc2 = AppUtils.distanceFormat.format(distanceKm);
					if(distanceKm<0.1) {
						sacc2 = AppUtils.moneyFormat.format(currentTariff.area_startingcharge);
					}
					DebugLog.logBreadcrumb("I=Priceisdistance->"+sacc2);

				}

				sacc3 = AppUtils.moneyFormat.format(accruedValue+accruedPrice2);

				if(currentTariff.area_mincharge<=baseCharge) {
					minChargeNote="";
				}

				// Each key is written only when its value changed. commit() writes to storage
				// synchronously and notifies change listeners, so skipping unchanged values avoids
				// both.
				if(preferences.getString("MINCHARGESAVE", "").equals(minChargeNote)==false) {
					prefsEditor.putString("MINCHARGESAVE", minChargeNote);
					prefsEditor.commit();
				}


			}
			if (accruedValue >= 0) {
				// A rating above 0 and below 10000000 hides both prices as "----". The prompt is
				// queued once for each run of such cycles, and only when priceSetting is 0.
				if(currentTariff.rating<10000000 && currentTariff.rating>0) {
					if(ratingNoticeShown==false) {
						ratingNoticeShown=true;
						if(priceSetting==0) {
							prefsEditor.putString("MYTAXICONTROLTOAST", AppUtils.getResourceString(R.string.tariff_select_prompt));
							prefsEditor.commit();
						}
					}
					sacc2 = "----";
					sacc3 = "----";
				} else {
					ratingNoticeShown=false;
				}

				if(preferences.getString("PRICEACCRUEDENGINE", "").equals(sacc2)==false) {
					prefsEditor.putString("PRICEACCRUEDENGINE", sacc2);
					prefsEditor.commit();
				}
				if(preferences.getString("PRICEACCRUEDWITHEXTRAS", "").equals(sacc3)==false) {
					prefsEditor.putString("PRICEACCRUEDWITHEXTRAS", sacc3);
					prefsEditor.commit();
				}
				announceAccruedPrice();

			}
			// Speed is hidden below 6 and during the first 100 m.
			if(dataLogger.currentSpeed<=5 || dataLogger.distanceMeters<100) {
				sacc2 =AppUtils.getResourceString(R.string.kmh)+ "---";
			} else {
				sacc2 =AppUtils.getResourceString(R.string.kmh)+ AppUtils.countFormat.format(dataLogger.currentSpeed) + " "+ currentTariffName+"/"
						+AppUtils.getResourceString(R.string.hour_short);


			}

			if(preferences.getString("CURRENTSPEED", AppUtils.getResourceString(R.string.kmh)).equals(sacc2)==false) {
				prefsEditor.putString("CURRENTSPEED",sacc2);
				prefsEditor.commit();
			}


			// Average speed is km per hour of driven plus stopped time. 5000 m over 600 s is 5 /
			// 0.1667, which is 30.
			double optimalduration = (dataLogger.drivenSeconds + dataLogger.stoppedSeconds) / 3600.0;
			float opdist = ((float) dataLogger.distanceMeters) / 1000.0f;

			AppUtils.lastDistanceMeters=dataLogger.distanceMeters;


			sacc2 = AppUtils.getResourceString(R.string.distance_label) + AppUtils.distanceFormat.format(distanceKm) + " "+ currentTariffName ;



			if (distanceBased && (!AppUtils.busy)) {
				String s2 = detailText;
				if(preferences.getString("WEGSTRECKE", "").equals(s2)==false) {
					prefsEditor.putString("WEGSTRECKE",s2);
					prefsEditor.commit();
				}
			}

			if(preferences.getString("DISTANCEACCRUED", AppUtils.getResourceString(R.string.distance_label)).equals(sacc2)==false) {
				prefsEditor.putString("DISTANCEACCRUED",sacc2);
				prefsEditor.commit();
			}

			if ((optimalduration == 0) || (dataLogger.distanceMeters <= 100)) {
				sacc2 = AppUtils.getResourceString(R.string.avg_speed_label) + "---";
			} else {
				sacc2 =AppUtils.getResourceString(R.string.avg_speed_label)+ AppUtils.countFormat.format(opdist/optimalduration) + " "+ currentTariffName+"/"
						+AppUtils.getResourceString(R.string.hour_short);


			}
			if(preferences.getString("AVERAGESPEED", AppUtils.getResourceString(R.string.avg_speed_label)).equals(sacc2)==false) {
				prefsEditor.putString("AVERAGESPEED",sacc2);
				prefsEditor.commit();
			}

			if (dateToggle == false) {

				if ((dataLogger.waitedSeconds + dataLogger.extraWaitedSeconds) != 0) {
					// formatDuration is given milliseconds, so the summed wait seconds are
					// multiplied by 1000.
					sacc2 =AppUtils.getResourceString(R.string.wait_label)+AppUtils.formatDuration((int) (dataLogger.waitedSeconds + dataLogger.extraWaitedSeconds)*1000);
					if(preferences.getString("TIMEWAITED", AppUtils.getResourceString(R.string.wait_label)).equals(sacc2)==false) {
						prefsEditor.putString("TIMEWAITED",sacc2);
						prefsEditor.commit();
					}
				}
			}

			// This release and the one in the else branch come before the acquire below, so a
			// cycle's acquire takes back the permit it has just released.
			cycleLock.release();

		} else {
			cycleLock.release();
		}
		try {
			cycleLock.acquire();
		}catch (InterruptedException e1) {
		}
	}
	/**
	 * Copies until read returns 0 or -1, then closes both streams. Both must be open on entry.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) > 0) {
			output.write(buffer, 0, bytesRead);
		}
		input.close();
		output.close();
	}

	/**
	 * Same fare pipeline as refreshEnginePrice, but fed from obdFare and with its own
	 * previous-price floor, maxSpeed2.
	 */
	public static void refreshObdPrice() {
		if(AppUtils.prefs.getBoolean("PROCESSINGSTOPPED",false)==true) {
			return;
		}

		// Goes on only once the OBD replay has reached its last sample or a printer is connected;
		// otherwise every call returns here.
		if (!(obdSampleIndex + 1 >= obdSamples.size() || AppUtils.isPrinterConnected())) {
			return;
		}
		boolean arrived = counting;
		double extras = 0.0;
		// Unlike the engine path, the approach fee counts here as soon as it is active, with no
		// distance or time threshold.
		if (obdFare.approachFeeActive) if (!currentTariff.accrueatend)
			extras = obdFare.approachFee;
		String newReport = "OBD->tot=" + obdFare.meterTotal + " a->" + extras + " wp->" + obdFare.waypointCharge + " imp->" + obdFare.impulseCharge + " sl->" + obdFare.slowCharge + " ber->" + obdFare.berCharge;
		double newPrice = (obdFare.meterTotal + extras + obdFare.waypointCharge + obdFare.impulseCharge + obdFare.slowCharge + obdFare.berCharge);
		double distanceKm = ((float) obdFare.distanceMeters) / 1000.0f;
		newPrice = newPrice + currentTariff.area_gaz * distanceKm;
		newPrice = newPrice + obdFare.waitCharge;
		newReport += " gaz->" + currentTariff.area_gaz + " wt->" + obdFare.waitCharge;

		if (currentTariff.area_tax_amount != 0.0) {
			if (currentTariff.area_tax_type.equals("F"))
				obdFare.taxAmount = currentTariff.area_tax_amount;
			if (currentTariff.area_tax_type.equals("P"))
				obdFare.taxAmount = (currentTariff.area_tax_amount / 100.0) * newPrice;
		} else obdFare.taxAmount = 0.0;
		newPrice += obdFare.taxAmount;
		newReport += " tax->" + obdFare.taxAmount;
		if (newPrice < 0.0) newPrice = 0.0;
		if (currentTariff.roundamount != 0.0) {
			if (currentTariff.rounddown || currentTariff.roundup) {
				double roundedPrice = Math.round(newPrice / currentTariff.roundamount) * currentTariff.roundamount;
				if ((currentTariff.rounddown && roundedPrice < newPrice) || (currentTariff.roundup && roundedPrice > newPrice))
					newPrice = roundedPrice;
			}
			newReport += " rnd->" + newPrice;
		}

		if (!(maxSpeed2 > newPrice)) {
		} else {
			newReport+=" prev->"+maxSpeed2;
			newPrice =maxSpeed2;

		}

		if (newPrice > currentTariff.area_maxcharge) newPrice = currentTariff.area_maxcharge;
		if(newPrice<currentTariff.area_mincharge && AppUtils.isShowMinChargeImmediately() ==true) newPrice=currentTariff.area_mincharge;

		maxSpeed2=newPrice;
		accruedPrice2 = computeExtrasTotal();
		double accruedValue;
		double currentPrice;
		obdPrice = newPrice;
		if (useFixedPrice == false) {
			// parseDoubleOrDefault is used only with a printer connected. Otherwise the computed
			// price is used directly.
			if (AppUtils.isPrinterConnected()) {
				currentPrice = AppUtils.parseDoubleOrDefault(newPrice, addressText);
			}else {
				currentPrice = newPrice;
			}

		} else { // fixed seed price instead of the computed one
			currentPrice = fixedPrice;
			newReport += " seed->" + fixedPrice;
		}
		accruedValue = currentPrice;
		if(currentPrice!= alternateMinimum) {
			alternateMinimum=accruedValue;
		}

		accruedValue = alternateMinimum+amdAmount+tipAmount;
		newReport+=" MTR->"+ alternateMinimum +" AMD->"+amdAmount+" TIP->"+tipAmount;
		DebugLog.logBreadcrumb(newReport+" OBDM->"+AppUtils.busy);
		if (AppUtils.busy == true) {
			prefsEditor.putString("HEREIAM", ""+new Date().getTime());
			prefsEditor.commit();
			String slowTraf = preferences.getString("SLOWTRAFFIC", "N");
			if( (arrived==true) && (trafficCounter==0) ) {
				if(slowTraf.equals("Y")==false) {
					prefsEditor.putString("SLOWTRAFFIC", "Y");
					prefsEditor.commit();
				}
			} else {
				if(slowTraf.equals("N")==false) {
					prefsEditor.putString("SLOWTRAFFIC", "N");
					prefsEditor.commit();
				}

			}
			String priceAlpha = preferences.getString("PRICEALPHA","1");
			// The OBD path dims the price while more than 11 samples remain. It does not throttle
			// to every fifth sample.
			if(obdSampleIndex <(obdSamples.size()-11)) {
				if(priceAlpha.equals("0.4")==false) {
					prefsEditor.putString("PRICEALPHA","0.4");
					prefsEditor.commit();
				}
			} else {
				if(priceAlpha.equals("1")==false) {
					prefsEditor.putString("PRICEALPHA","1");
					prefsEditor.commit();
				}
			}

			String sacc2 = "";
			String sacc3 = "";
			if(allowNetwork==false) {

				sacc2 = formatFare(accruedValue);
				sacc3 = formatFare(accruedValue+accruedPrice2);

			} else {
				sacc2 = AppUtils.moneyFormat.format(accruedValue);

				if(distanceBased && (AppUtils.busy)) {
					sacc2 = AppUtils.distanceFormat.format(distanceKm);

					//show the starting charge while the distance is still below 0.1
					if(distanceKm<0.1) {
						sacc2 = AppUtils.moneyFormat.format(currentTariff.area_startingcharge);
					}
					DebugLog.logBreadcrumb("I=Priceisdistance->"+sacc2);
				}
				sacc3 = AppUtils.moneyFormat.format(accruedValue+accruedPrice2);

				if(currentTariff.area_mincharge<=alternateMinimum){
					minChargeNote="";

				}
				if(preferences.getString("MINCHARGESAVE", "").equals(minChargeNote)==false) {
					prefsEditor.putString("MINCHARGESAVE",minChargeNote);
					prefsEditor.commit();
				}

			}

			if(accruedValue>=0) {
				// delayedFlag holds back only the price keys and the announcement. Speed, distance
				// and wait values are still published.
				if(delayedFlag==false) {

					if(preferences.getString("PRICEACCRUEDENGINE", "").equals(sacc2)==false) {
						prefsEditor.putString("PRICEACCRUEDENGINE", sacc2);
						prefsEditor.commit();
					}
					if(preferences.getString("PRICEACCRUEDWITHEXTRAS", "").equals(sacc3)==false) {
						prefsEditor.putString("PRICEACCRUEDWITHEXTRAS", sacc3);
						prefsEditor.commit();
					}

					announceAccruedPrice();
				}

				if(obdFare.currentSpeed<=0) {
					sacc2 = AppUtils.getResourceString(R.string.kmh)+ "---";
				} else {
					sacc2 = AppUtils.getResourceString(R.string.kmh)+AppUtils.countFormat.format(obdFare.currentSpeed) + " "+ currentTariffName+"/"
							+AppUtils.getResourceString(R.string.hour_short);
				}

				if(preferences.getString("CURRENTSPEED", "").equals(sacc2)==false) {

					prefsEditor.putString("CURRENTSPEED",sacc2);
					prefsEditor.commit();
				}
				double optimalduration = (obdFare.drivenSeconds + obdFare.stoppedSeconds) / 3600.0;
				float opdist = ((float) obdFare.distanceMeters) / 1000.0f;
				AppUtils.lastDistanceMeters=obdFare.distanceMeters;

				sacc2 = AppUtils.getResourceString(R.string.distance_label) + AppUtils.distanceFormat.format(distanceKm) + " " +currentTariffName;

				if (distanceBased && (AppUtils.busy)) {
					String s2 = detailText;
					if (preferences.getString("WEGSTRECKE", "").equals(s2) == false) {
						prefsEditor.putString("WEGSTRECKE", s2);
						prefsEditor.commit();
					}
				}

				if(preferences.getString("DISTANCEACCRUED", "").equals(sacc2)==false) {

					prefsEditor.putString("DISTANCEACCRUED", sacc2);
					prefsEditor.commit();
				}

				// Unlike the engine path, there is no 100 m threshold here, and a zero duration
				// shows the label alone.
				if ((optimalduration == 0)) {
					sacc2 = AppUtils.getResourceString(R.string.avg_speed_label) ;
				} else {
					sacc2 =AppUtils.getResourceString(R.string.avg_speed_label)+ AppUtils.countFormat.format(opdist/optimalduration) + " "+ currentTariffName+"/"
							+AppUtils.getResourceString(R.string.hour_short);
				}


				if(preferences.getString("AVERAGESPEED", AppUtils.getResourceString(R.string.avg_speed_label)).equals(sacc2)==false) {

					prefsEditor.putString("AVERAGESPEED", sacc2);
					prefsEditor.commit();
				}

				if (firstFare == false) {
					if ((obdFare.waitedSeconds + obdFare.extraWaitedSeconds) != 0) {
						// Wait time is shown as minutes and zero-padded seconds. 125 s gives
						// "2:05".
						int mint = (int) (obdFare.waitedSeconds + obdFare.extraWaitedSeconds) / 60;
						int sec = (int) (obdFare.waitedSeconds + obdFare.extraWaitedSeconds) % 60;
						if (sec < 10) {
							sacc2 = AppUtils.getResourceString(R.string.wait_label) + mint
									+ ":0" + sec;
						} else {
							sacc2 = AppUtils.getResourceString(R.string.wait_label) + mint
									+ ":" + sec;
						}

						if(preferences.getString("TIMEWAITED", "").equals(sacc2)==false) {

							prefsEditor.putString("TIMEWAITED", sacc2);
							prefsEditor.commit();
						}
					}
				}
				cycleLock.release();
			}

		} else {

			cycleLock.release();


		}


		try {
			cycleLock.acquire();
		} catch (InterruptedException e2) {

		}


	}




}
