package com.altavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spanned;
import android.widget.ImageView;
import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Range state carried between successive fare summary lines.
	 */
	public static class FareSummary {
		double amount = 0.0;
		double currentFare = 0.0;
		boolean hasCharge = false;
		String chargeText = "";
		int firstIndex = -1;
		int lastIndex = -1;
	}

	private static FareEngine instance = null;
	public static DeviceStateHelper fareFormatter = null;

	public static boolean distanceBased = false;
	static SharedPreferences preferences = null;
	static SharedPreferences.Editor prefsEditor;
	static SharedPreferences extrasPreferences;
	public static SharedPreferences.Editor extrasEditor;
	public static com.google.android.gms.location.i_2 locationClient;
	static tarifdata tariff;
	static SharedPreferences.Editor appEditor;
	private DataSource dataSource;
	private boolean fareRunning = false;
	public ImageView statusIcon = null;
	static ArrayList locationHistory = new ArrayList();
	static ArrayList cachedTariffs = new ArrayList();

	private BackgroundServiceReceiver backgroundReceiver;

	static Notification cachedNotification;
	static Notification builtNotification = null;
	static boolean fixedCharge = false;
	public static String statusText2 = "";
	public static String stopGcmAction = "ACTION_STOP_GCMBROADCASTRECEIVER";
	public static String actionStartReceiver = "ACTION_START_BACKGROUNDAPPRECEIVER";
	public static String stopAction = "ACTION_STOP_BACKGROUNDAPPRECEIVER";

	static int errorCount = 0;
	static boolean finishedTrip = false;
	static String noteOnTrip = "";
	static String tripNumber = "";
	static String tripReference = "";
	static String lastSessionId = "";
	static int activeTariffIndex = -1;

	static Intent serviceIntent = null;
	static ArrayList errorLog = new ArrayList();
	static ArrayList entries = new ArrayList();
	static ArrayList closestOptionalList = new ArrayList();
	static String closestDefault = "";
	static boolean debugMode = false;
	static int counter = 0;
	static double fixedPrice = 0.0;
	static double priceSetting = 0.0;
	static double baseCharge = -1.0;
	static double alternateMinimum = -1.0;
	static float gpsPastWindow = Float.MAX_VALUE;
	static String currentTariffName = "";
	boolean isObdMaster;
	static String lastTripId = "";
	static int selectedIndex = -1;
	static String tripOrderType = "";
	static String tripType = "";
	static boolean isStopped = true;
	static int intervalMillis = 20000;
	static String lastMessage = "";

	PowerManager powerManager;

	static double extrasTotal = 0.0;
	static String feedCode = "";
	static synchronized void saveState(boolean save)
	{
		if (appEditor == null)
			return;
		if (save)
		{
			// A full save wipes every key first, keeping only feedC4.
			appEditor.clear();
			appEditor.putString("feedC4", feedCode);
			DebugLog.logBreadcrumb("I=I=zoom_cleared");
		}
		appEditor.putBoolean("obdWasAvailableAtStartOfTrip", finishedTrip);
		int i = 0;
		for (String s : (ArrayList<String>) closestOptionalList) {
			i++;
			appEditor.putString("closestOptional" + i, s);
		}
		// Putting null removes the key after the last entry, so a shorter list leaves no old
		// trailing entry. closestDefault is stored under that same next index.
		appEditor.putString("closestOptional" + ++i, null);
		appEditor.putString("closestDefault" + i, closestDefault);
		appEditor.putBoolean("OBD_is_Master", AppUtils.busy);
		appEditor.putString("NOTEONTRIP", noteOnTrip);
		appEditor.putString("tRIPTYPE", tripType);
		appEditor.putString("tRIPORDERTYPE", tripOrderType);
		appEditor.putInt("area1", ( (tariff != null) ? tariff.area_ref : 0));
		appEditor.putInt("area2", ((tariff != null) ? tariff.area_seq : 0));
		appEditor.putFloat("time2waitGPSFromThePast",  gpsPastWindow);
		appEditor.putString("tripNumberGlobal", tripNumber);
		appEditor.putString("tripReference", tripReference);
		appEditor.putString("tripBitly", lastSessionId);
		appEditor.putString("passengerReceiptPhone", lastFeed);
		appEditor.putString("passengerRating", lastZoneName);
		appEditor.putString("passengerRatingText", lastStatus);
		appEditor.putString("passengerPaymentmethod", lastError);
		appEditor.commit();
		appEditor.apply();
	}

	Location lastLocation;
	int gpsDelayStarted;
	int fixCount;

	static float minGpsLag = Float.MAX_VALUE;

	final int instanceId;
	long lastBannerSupplyMillis = 0L;

	public static int getPassengerCount() {
		return AppUtils.parseIntOrDefault(1, AppUtils.getLoginString("NUMBEROFPASSENGERS"));
	}

	static boolean trackingEnabled = false;
	public static boolean statusIcon1Calied = false;
	static boolean fixedPriceActive = false;
	static int baseSatellites = 0;
	static double accruedPrice = 0.0;
	static String accruedText = "";
	static double accumulatedDistance = 0;
	static String lastError = "";
	static String lastFeed = "";
	static String lastZoneName = "";
	static String lastStatus = "";
	static boolean calcRunning2 = false;
	static int currentStep = 1;
	String lastAreaKey;
	String baseUrl;
	boolean hasGps;
	String lastFareKey;
	String statusNote;
	static double extrasTotal0 = 0.0;
	static double distTotal0 = 0.0;
	public static synchronized double computeExtrasTotal() {
		double acc=0;
		extrasTotal0 = 0.0;
		accumulatedDistance = 0.0;
		distTotal0 = 0.0;
		boolean taxed=fixedPriceActive;
		fixedPrice = 0;
		double extra=priceSetting;
		fixedPriceActive=(extra!=0.0);
		fixedPrice=extra;
		accruedText = "";
		String areaKey = getAreaKey();
		try {
			// Extras are read in groups of four: entry i is the type code, i+1 the label, i+2 the
			// amount. The preference key "area-i" enables a group only when it parses to a number
			// above zero, and "area-(i+2)" holds its amount.
			for (int i = 0; i < tariff.extras.size(); i=i+4)
			{
				String key = areaKey + "-" + i;
				String value = extrasPreferences.getString(key,null);
				if (value == null || AppUtils.parseIntOrDefault(0, value)<=0)
					continue;
				int i2=i+2;
				key = areaKey + "-" + i2;
				value = extrasPreferences.getString(key,"0");
				double vatValue = 0.0;
				try {
					vatValue = Double.parseDouble(value);
				}
				catch (Exception ignored) {
				}
				// A fixed-price extra replaces the fare rather than adding to it, so its amount
				// never reaches acc.
				if ((tariff.extras.get(i)).equals("F"))
				{
					if (vatValue != 0)
					{
						fixedPriceActive = true;
						fixedPrice = vatValue;
					}
					if (accruedText.length() != 0)
						accruedText = accruedText + "<br>";
					accruedText = accruedText + AppUtils.getResourceString(R.string.ThisRideWillBeProcessedByAuthorityWithTheFixedPriceOf) + AppUtils.moneyFormat.format(vatValue);
				}
				else
				{
					if ((tariff.extras.get(i)).equals("P"))
					{
						double percent = 0.0;
						try {
							percent = AppUtils.parseDoubleOrDefault(0.0, tariff.extras.get(i2));
							if (percent==0.0)
								percent=AppUtils.parseIntOrDefault(0, AppUtils.getLoginString("FLATRATESURCHARGEPERCENT"));
						} catch (Exception ignored) {
						}
						// A "P" extra is a percentage of the effective minimum. For example, 10
						// percent of a 25.00 minimum gives 2.50. With a roundamount of 0.5, a
						// value of 2.30 becomes 2.5, rounded to the nearest step whichever of
						// rounddown or roundup is set.
						vatValue = percent *(getEffectiveMinimum()    / 100);
						if (tariff.roundamount!=0 && (tariff.rounddown || tariff.roundup))
							vatValue = Math.round(vatValue / tariff.roundamount) * tariff.roundamount;
						// While the meter runs, the computed percentage is stored. Once stopped,
						// the stored amount is read back, so the surcharge stays at its last
						// running value.
						if (isStopped == false)
						{
							key = areaKey +"-"+ i2;
							extrasEditor.putString(key,""+vatValue);
							extrasEditor.commit();
						}
						else
						{
							key = areaKey +"-"+ i2;
							vatValue = AppUtils.parseDoubleOrDefault(0.0, extrasPreferences.getString(key,null));
						}
					}
					if ((tariff.extras.get(i)).equals("S"))
					{
						key = areaKey +"-"+ i2;
						extrasEditor.putString(key,""+vatValue);
					}

					// Negative amounts count as deductions, split by whether the label starts with
					// the hour string. Positive amounts go into accumulatedDistance.
					acc=acc+vatValue;
					String label = tariff.extras.get(i+1);
					if (label.startsWith(AppUtils.getResourceString(R.string.hour)))
					{
						distTotal0=distTotal0+(vatValue<0?-vatValue:0);
					}
					else
					{
						extrasTotal0=extrasTotal0+(vatValue<0?-vatValue:0);
					}
					accumulatedDistance= accumulatedDistance +(vatValue>0?vatValue:0);

					if (vatValue != 0)
					{
						if (accruedText.length() != 0)
							accruedText = accruedText + "<br>";
						accruedText = accruedText + tariff.extras.get(i+1) + " " + lastMessage + AppUtils.moneyFormat.format(vatValue) + " " + driverStatusText;
					}
				}
			}
			// -99999 marks accruedPrice when this pass switched fixed pricing on or off.
			if (fixedPriceActive!=taxed)
			{
				accruedPrice=-99999;
			}
		}
		catch (Exception ignored)
		{
		}
		String engineLabel = AppUtils.getResourceString(R.string.ERROR);
		if (acc != 0)
		{
			boolean suppressExtras = AppUtils.isShowExtrasWhenIncluded();
			if (calcRunning2)
				engineLabel = engineLabel + " " + AppUtils.getResourceString(R.string.INCLUDED);
			else
				engineLabel = engineLabel + " " + AppUtils.getResourceString(R.string.AdditiontoFareAmount);
			if (suppressExtras)
			{
				engineLabel = engineLabel + "\n" + AppUtils.moneyFormat.format(acc);
			}
		}
		// The label is written only when it changes, so an unchanged label costs no commit.
		if (!preferences.getString("EXTRASENGINE", "").equals(engineLabel))
		{
			prefsEditor.putString("EXTRASENGINE", engineLabel);
			prefsEditor.commit();
		}
		return acc;
	}

	public static void processLocation(Location location,boolean go)
	{
		// Once set, debugMode stays true. It is latched the first time the meter runs with
		// positive speed.
		if (debugMode == false)
			debugMode = isStopped == false && location.getSpeed() > 0;
		int satellites = -1;
		BaseBundle extras = location.getExtras();
		if (extras != null)
			satellites = extras.getInt("satellites");
		String accStr = ""+location.getSpeedAccuracyMetersPerSecond();
		// With go false, only debugMode can change.
		if (go == false)
			return;
		if (location.getSpeed() < 0) {
			DebugLog.logBreadcrumb("I=Location speed was negative->" + location.getSpeed());
			// The caller's Location keeps its speed; a copy with zero speed is used from here on.
			Location tmpLocation = new Location(location);
			tmpLocation.setSpeed(0);
			location = tmpLocation;
		}

		String provider = location.getProvider();
		long currentTimeMillis =System.currentTimeMillis();
		long value4 = 0L;
		if (provider != null && provider.equals("gps"))
		{
			value4 = location.getTime();
			// The smallest lag seen so far is added to the fix time. For example, a fix 3000 ms
			// old with a minimum lag of 1200 ms is re-stamped 1800 ms in the past.
			long time2 = (currentTimeMillis - value4);
			if (time2>0L)
			{
				DebugLog.logBreadcrumb("A=GPS trailing from the past " + time2+" "+ minGpsLag);
				minGpsLag = Math.min(time2,minGpsLag);
				location.setTime(value4+(long)minGpsLag);
			}
		}
		// No fix keeps a time later than now.
		if (location.getTime() > currentTimeMillis)
		{
			DebugLog.logBreadcrumb("A=GPS Future changed from "+ (location.getTime() - currentTimeMillis));
			location.setTime(currentTimeMillis);
		}
		if (provider != null && provider.equals("fused") && AppUtils.isRemoveFusedLocations()) {
			DebugLog.logBreadcrumb("A=Fused rejected->" + location.getLatitude() + "_" + location.getLongitude() +" "+ "Sp:" + location.getSpeed());
			return;
		}
		if (provider != null && provider.equals("network"))
		{
			// Network fixes are always stamped with the current time.
			if (location.getTime() != currentTimeMillis)
			{
				DebugLog.logBreadcrumb("A=GPS network modified time->" + (location.getTime() - currentTimeMillis));
				location.setTime(currentTimeMillis);
			}
		}
		// During a trip the extras bundle is replaced, so only baseSatellites is passed on. The
		// count read earlier is only logged.
		if (AppUtils.tripStarted) {
			Bundle bundle9 = new Bundle();
			bundle9.putInt("satellites", baseSatellites);
			location.setExtras(bundle9);
		}
		DebugLog.logBreadcrumb("LOC;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getProvider() + "; Alt:" + location.getAltitude() + location.getAccuracy() + ";" + location.getSpeed() + ";" + location.getTime() + ";" + accStr + ";" + satellites + ";" + debugMode);
		handleLocation(location);
		// Tracking is switched off once two locations are in the history while the meter runs.
		// Failures are ignored.
		if (isStopped == false && trackingEnabled == true && locationHistory.size() == 2)
		{
			try
			{
				AppUtils.getActivity().setTracking(false);
			}
			catch (Exception t){}
		}
	}


	public static void loadTariffsFromXml() {
		String fileName = AppUtils.historyFolder;
		fileName = "TariffOWNObject41" + fileName + ".xml";
		String filePath = AppUtils.getStorageDir() + "/" + AppUtils.historyFolder + "/" + fileName;
		FileInputStream fis = null;
		File file = new File(filePath);

		try {
			fis = new FileInputStream(file);
		} catch (Exception ignored) {
		}

		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(fis);
			doc.getDocumentElement().normalize();

			// The cache is cleared only after a successful parse, so a missing or unreadable file
			// leaves the previous tariffs in place.
			cachedTariffs.clear();
			DebugLog.logBreadcrumb("I=Root element :" + doc.getDocumentElement().getNodeName());
		} catch (Exception e) {

			return;
		}

		try {
			// Elements Cache0, Cache1 and so on are read in order. The first number with no
			// element ends the scan, so a gap hides every later entry.
			for (int cacheNum = -1; ; ) {
				cacheNum++;
				String tagName = "Cache" + cacheNum;
				NodeList nList = doc.getElementsByTagName(tagName);
				if (nList == null || nList.getLength() == 0)
					break;

				for (int i = 0; i < nList.getLength(); i++) {
					Node node = nList.item(i);
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;

					Element element = (Element) node;
					tarifdata data = new tarifdata();

					Field[] fields = tarifdata.class.getDeclaredFields();
					for (Field f : fields) {
						String fieldName = "";
						Class classz;
						try {
							f.setAccessible(true);
							classz = f.getType();
							fieldName = f.getName();
						} catch (Exception e) {
							DebugLog.logBreadcrumb("MTC_FieldsError->" + fieldName);
							continue;
						}
						String value;
						try {
							// Each declared field is filled from a child element named after it,
							// or else from the element named by getFieldCode. A missing element
							// yields "", which fails numeric parsing and leaves the field at its
							// default.
							Node tempNode = element.getElementsByTagName(fieldName).item(0);
							if (tempNode == null) {
								String code = getFieldCode(fieldName);
								tempNode = element.getElementsByTagName(code).item(0);
							}
							value = tempNode.getFirstChild().getNodeValue();
						} catch (Exception e) {
							value = "";
						}
						if (value == null)
							value = "";
						try {
							if (classz.equals(boolean.class))
								f.setBoolean(data, value.equals("true"));
							if (classz.equals(long.class))
								f.setLong(data, Long.parseLong(value));
							if (classz.equals(double.class))
								f.setDouble(data, Double.parseDouble(value));
							if (classz.equals(String.class))
								f.set(data, value);
							if (classz.equals(int.class))
								f.set(data, Integer.parseInt(value));
							if (classz.equals(ArrayList.class)) {
								// The text is expected as "[a, b, c]": brackets are stripped and
								// the rest is split on comma-space.
								List<String> list = (Arrays.asList(value.substring(1, value.length() - 1).split(", ")));
								// Lists whose first two entries are numbers are stored as doubles
								boolean numeric = false;
								// A list counts as numeric only if it has at least four entries
								// and its first two parse. Then every entry must parse, or the
								// whole field is left unset.
								if (list != null && list.size() >= 4) {
									try {
										Double.parseDouble(list.get(0));
										Double.parseDouble(list.get(1));
										numeric = true;
									} catch (Exception ignored) {
									}
								}
								ArrayList targetList = new ArrayList();
								if (numeric) {
									for (String item : list) {
										targetList.add(Double.parseDouble(item));
									}
								} else {
									for (String item : list) {
										targetList.add(item);
									}
								}
								f.set(data, targetList);
							}
						} catch (Exception e) {
							DebugLog.logBreadcrumb("MTC_FieldsError->" + fieldName);
						}
					}

					// Validate data
					try {
						// A tariff is cached only if vectices has a first element readable as a
						// number. Others are reported and dropped.
						Double.toString(data.vectices.get(0).doubleValue());
						cachedTariffs.add(data);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(new Throwable("WRITECACHE5->" + data.area_ref + "-" + data.area_seq + " " + data.toString()));
					}

				}
			}
		} catch (Exception ignored) {
		}

	}


	static void handleLocationNotice(FareEngine fareEngine, Location location, String feedKey) {
		fareEngine.endIdleTrip(location, feedKey);
	}

	static void setFareRunning(FareEngine fareEngine, boolean running) {
		fareEngine.fareRunning = running;
	}

	static void runEndIdleTripNow(FareEngine fareEngine, Location location) {
		fareEngine.endIdleTripNow(location);
	}

	public static FareEngine getInstance() {
		return instance;
	}
	static String getAreaKey() {
		// Without a tariff the key is "", so extras keys become "-0", "-2" and so on.
		if (tariff == null) {
			DebugLog.logBreadcrumb("I=tarifread is null");
			return "";
		}
		String areaKey = tariff.area_ref + "-" + tariff.area_seq;
		return areaKey;
	}
	static void handleAddressUpdate(FareEngine fareEngine, String uLat, long tripSessionTimestamp, Address currentAddress, String displayText, Location location) {
		fareEngine.sendIdleTrip(uLat,tripSessionTimestamp,currentAddress,displayText,location);
	}

	static String driverStatusText = "";
	public static String formatFareSummary(double km, double totalFare, double accumulatedTime, String distanceText, double minimumValue, String mode, FareSummary summary) {
		double pricePerKm;
		String out2 = "";
		boolean crossover = AppUtils.isCrossoverOnReceipt();
		if (km == 0)
			return "";
		// Fare per distance unit. A zero km has already returned "" above, so this never divides
		// by zero.
		pricePerKm = totalFare / km;
		String txt = "";
		txt = AppUtils.getResourceString(R.string.AverageprincesingAmounfor) + distanceText + ": " + AppUtils.moneyFormat.format(pricePerKm) + " " + tariff.area_ccy;
		if (accumulatedTime != 0)
		{
			if (crossover)
			{
				DecimalFormat df = new DecimalFormat();
				df.setDecimalSeparatorAlwaysShown(false);
				df.setMaximumFractionDigits(0);
				df.setMinimumFractionDigits(0);
				df.setGroupingUsed(false);
				// totalFare / pricePerKm equals km, so this is 3600 × km / accumulatedTime. For
				// example, 10 over 1800 gives 20.
				double perHour = 3600.0/accumulatedTime*totalFare/pricePerKm;
				out2 = AppUtils.getResourceString(R.string.AverageprincesingAmount)+ ": " + df.format(perHour);
				txt = txt + " " + out2;
			}
			else
			{
				// The fare is scaled to 60 time units. For example, 15.00 over 30 gives 30.00.
				double min1000to60m = 60/accumulatedTime*totalFare;
				out2 = AppUtils.getResourceString(R.string.AverageprincesingAmounthour) + ": " + AppUtils.moneyFormat.format(min1000to60m);
				txt = txt + " " + out2;
			}
		}
		// Once a charge has been shown, hasCharge keeps every later line in range form, even when
		// minimumValue is 0.
		if (minimumValue != 0 || summary.hasCharge)
		{
			summary.hasCharge = true;
			summary.currentFare = minimumValue;
			summary.chargeText = out2;
			String sTotal;
			String sCurrent;
			String label;
			if(mode.equals("D")){
				NumberFormat formatter = new DecimalFormat("###0.##");
				sTotal = formatter.format(summary.amount);
				sCurrent =formatter.format(summary.currentFare);
				label = distanceText +": ";
			} else {
				label = tariff.area_ccy+": ";
				sTotal = AppUtils.moneyFormat.format(summary.amount);
				sCurrent = AppUtils.moneyFormat.format(summary.currentFare);
			}
			// The range runs from the previous line's upper bound to minimumValue, or to infinity
			// when it is 0. That bound then becomes the next line's start.
			txt = label + sTotal+"-"+(minimumValue==0?"\u221E":sCurrent) + " / "+ AppUtils.moneyFormat.format(pricePerKm) + " " + tariff.area_ccy + " " + out2;
			summary.amount = summary.currentFare;
		}
		return txt;
	}


	static double getActiveMinimum() {
		// AppUtils.busy selects alternateMinimum over baseCharge.
		return AppUtils.busy ?alternateMinimum: baseCharge;
	}

	static double getEffectiveMinimum() {
		double det2 = getActiveMinimum();
		// The minimum never falls below area_mincharge, so the initial -1 settings fall back to
		// it.
		if (det2 < tariff.area_mincharge)
			det2 = tariff.area_mincharge;
		return det2;
	}
	static Notification buildNotification() {
        // cachedNotification is returned when set. Otherwise the channel is created and a new
        // notification is built and stored in builtNotification.
        if (cachedNotification != null) return cachedNotification;
		Bitmap icoLg = AppUtils.AppIconFacade.loadAppIcon(MyApp.getAppContext().getPackageManager(), MyApp.getAppContext().getPackageName());
		final String CHANNEL_ID = AppUtils.getResourceString(R.string.AppName)+"_46";
		CharSequence channelName = AppUtils.getResourceString(R.string.AppName);
		// NotificationChannel requires API 26. Creating a channel whose ID already exists does not
		// reset the user's settings for it.
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
		String descriptionText = AppUtils.getResourceString(R.string.AppName);
		notificationChannel.setDescription(descriptionText);
		NotificationManager notificationManager = MyApp.getAppContext().getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(notificationChannel);
		String str2 = AppUtils.getResourceString(R.string.TheAppIsRunningInTheBackground);
		Spanned styledLine = HtmlCompat.fromHtml(str2, HtmlCompat.FROM_HTML_MODE_LEGACY);
		Intent intent = new Intent(MyApp.getAppContext(), com.altavo.AltaVoActivity.class);
		NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().h(styledLine);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApp.getAppContext(), CHANNEL_ID).k(AppUtils.getResourceString(R.string.AppName)).u(Color.WHITE).setLargeIcon(icoLg).t(true).setStyle(textStyle).o(NotificationCompat.PRIORITY_HIGH).w(R.drawable.icon);
		// FLAG_IMMUTABLE or FLAG_MUTABLE is required for PendingIntents when targeting Android 12
		// and later.
		int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getActivity(MyApp.getAppContext(), 0, intent, pendingFlags);
		builder.i(pendingIntent);
        return builtNotification = builder.b();
    }

}
