package com.altavo;

import android.app.Service;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BaseBundle;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{

	private static final String TAG_PROVIDER = " ";
	private static final float LOW_SPEED_KMS = 1.0F;
	private static final float ACCURACY_BUFFER = 10.0F;
	private static final float MIN_ACCURACY = 0.0F;
	private static final float REPEAT_ACCURACY_OFFSET = 1.0F;
	private static final double MAX_ACCELERATION_2D = 7.0;
	private static final double MAX_SPEED_MS = 55.5;
	/**
	 * Overwritten by every distanceBetween call. Index 0 holds the distance in metres.
	 */
	static float[] distanceResult = new float[2];
	static int counter=0;
	static String lastMessage="";
	static String driverStatusText="";
	public static String  actionStartReceiver= "ACTION_START_BACKGROUNDAPPRECEIVER";
	public static boolean running=false;



	static int  currentStep=1;
	public static String statusText2="";
	public static String detailText="";
	public static boolean distanceBased =false;
	static double lastDistance = 0.0;
	static String lastStatus = "";
	static String lastSessionId = "";
	static tarifdata currentTariff; // the current tariff
	static SharedPreferences.Editor prefsEditor;
	public static com.google.android.gms.location.i_2 locationClient;
	static TextToSpeech speech = null;
	static SharedPreferences prefs;
	public static FareFormatter fareFormatter =null;
	static String lastSpoken = "";
	static FareState dataLogger =null;
	static Calendar calendar;
	static boolean allowMoveUpdate = true;
	static boolean rejectedBySpeed = false; // set when a fix is rejected for speed or acceleration
	static boolean acceptZeroSatellites = true; // a fix reporting no satellites counts as good enough
    /**
     * 999 means no stopping accuracy has been recorded yet.
     */
    static int accuracyLimit =999;
	static ArrayList locationHistory=new ArrayList(); // sequence of Date and Location objects
	static ArrayList obdSamples=new ArrayList();
	static ArrayList ignoredTimes=new ArrayList();
	static boolean delayedFlag=false;
	static Location lastKnownLocation=null;
	static String currentTariffName="";
	static boolean isStopped=true;
    static boolean firstFare=false;
    static int locationCount =0;
    static int cacheTotal =0; // index of the last accepted location in locationHistory
    static int previousCacheTotal =0; // previous value of cacheTotal
    static Location lastAcceptedLocation =null;
    static int rejectReason = 0; // reason for rejection of trackings

    static String rejectCode= "";
    static int baseSatellites =0;
    static int satelliteCount=0;
    static long cutoffTime=0;
    static long lastFixTime=0;
    static long lastLocationTime=0;
    static double accruedPrice2 = 0.0d;
    static DecimalFormat coordFormat=null;

private EngineHelper engineHelper;
public ImageView statusIcon=null;
public View footerView=null;
public View headerView =null;
public TextView fareText=null;
	public TextView distanceTextView =null;

	Timer timer=null;

int currentState=-1;
String currentLabel="";
int previousState=-1;
String previousLabel="";
String extraLabel="";
double scaleFactor=1.0;
EngineTask engineTask;
boolean active;
double pendingValue;
String pendingText;
Thread workerThread;
long lastUpdate=0;

public static boolean processLocation(Location location)
{

	boolean result=true;

    rejectReason =0;

    String localprovider=location.getProvider();
    String migPrefix;
    if (localprovider == null){
        migPrefix="?";
    } else
    {
        migPrefix=localprovider.toLowerCase();

    }

    BaseBundle b=location.getExtras();
    // Defaults to baseSatellites, so the satellite checks pass unless a gps fix reports a non-zero
    // count below the base. Extras are read only while not running.
    satelliteCount= baseSatellites;
    if ((!running ) && (b !=null)) {
        	if (migPrefix.equals("gps")) {
				int localsatcount = b.getInt("satellites");
				if (localsatcount != 0) {
					satelliteCount = localsatcount;
				}
			}
    }

    String tag="";
    if (localprovider==null)
        tag=" ? ";
    else
        tag=TAG_PROVIDER+migPrefix+ TAG_PROVIDER;
    // filterLocation reads and appends to locationHistory, so it runs under the same lock used for
    // other history access.
    synchronized (locationHistory) {
        result = filterLocation(location);
    }
        if (result) {
            AppUtils.previousLocation = location;
            lastFixTime = location.getTime();
            lastLocationTime = location.getTime();
        }


    float locationAccuracy=location.getAccuracy();


    // Created on first use and reused, with up to 8 decimals and 4 integer digits.
    if (coordFormat==null) {
        coordFormat = new DecimalFormat();

        coordFormat.setMaximumFractionDigits(8);
        coordFormat.setMaximumIntegerDigits(4);
    }

   DebugLog.logBreadcrumb( "A=GPS " + tag +
            (result ? "OK " : "REJECTED ") +

			coordFormat.format(location.getLatitude()) + " , " +
			coordFormat.format(location.getLongitude()) +
					" Ac=" + locationAccuracy +
			" Sp=" + String.valueOf(location.getSpeed())  +
					" Tim=" + String.valueOf(location.getTime(
			)) + " Sat=" + satelliteCount +
					" numLoc=" + locationCount + " accPrf="+AppUtils.prefs.getString("gpstolerance",AppUtils.getDefaultIntervalSeconds())+ ((result) ? "" : " R="+ rejectCode));

	return result;
}





/**
 * Returns zeros unless entry kk is a Date that is not in ignoredTimes and not before cutoffTime.
 * Any exception, such as a bad index, also leaves both zero.
 */
static void computeElapsedSeconds(int kk, DistanceState acc) {
	acc.ageSeconds = 0;
	acc.accrued = 0;
	try {
		Object instance = obdSamples.get(kk);

		if (!instance.getClass().getName().contains("Date"))
			return;
		if (ignoredTimes.contains(instance))
			return;

		Date date = (Date) obdSamples.get(kk);
		if (date.getTime() < cutoffTime)
			return;

		if (firstFare) {
			if (obdSamples.size() < 2) {
				instance = cutoffTime;
			} else {
				instance = obdSamples.get(kk - 1);
			}
			if (instance.getClass().getName().contains("Date")) {
				Date previousDate = (Date) instance;
				// With firstFare set, accrued holds whole seconds since the previous Date entry.
				// Long division truncates, so 90 500 ms gives 90. If the previous entry is not a
				// Date, the code falls through to the last-entry check.
				acc.accrued = (date.getTime() - previousDate.getTime()) / DateUtils.SECOND_IN_MILLIS;
				return;
			}
		}
		if (kk != obdSamples.size() - 1)
			return;

		// Only the last sample gets an age, measured in whole seconds from its time to now.
		acc.ageSeconds = (new Date().getTime() - date.getTime()) / DateUtils.SECOND_IN_MILLIS;
	} catch (Exception e) {
	}
}

/**
 * Result holder filled by computeElapsedSeconds, with durations in seconds.
 */
private static class DistanceState {
	double distance = 0;
	double distanceDelta = 0;
	double accrued = 0;
	double ageSeconds = 0;
	double speed = 0;
	double accruedSpeed = 0;
	double adjustedDuration = 0;
	static double lastDistance;
}

static boolean filterLocation(Location location)
{
	isStopped = AppUtils.prefs.getBoolean("STOPPED", true);
	// The fix time is ahead of the clock by more than the future tolerance. This check is applied
	// only while not stopped.
	if ((!isStopped) && ((System.currentTimeMillis()-location.getTime())<-AppUtils.getGpsFutureTolerance() )) {//discards
		// fixes too far in the future
		rejectReason = 50;
		String timeString = AppUtils.compactDateFormat.format(location.getTime());
		rejectCode="From the future"+"->"+ location.getProvider()+" Time="+timeString;
		return false;
	}

 	int accCheck=AppUtils.getGpsAccuracy(Integer.parseInt(AppUtils.prefs.getString("gpstolerance", AppUtils.getDefaultIntervalSeconds())));

	rejectedBySpeed = false;
	allowMoveUpdate = true;
	locationCount++; /// each location


    // first fix after a Date marker (or an empty list)
    if (!isStopped && (locationHistory.size()==0 || locationHistory.get(locationHistory.size() - 1).getClass().getName().contains("Date"))) {
        String lastProvider = location.getProvider();
        boolean networkLocation= (lastProvider != null) && (!lastProvider.toLowerCase().equals("gps") && (!lastProvider.toLowerCase().equals("fused")) );
        // The first counted fix seeds lastAcceptedLocation. Later passes rely on it being
        // non-null. Identical coordinates from gps or fused are not counted toward the ten-fix
        // limit.
        if (locationCount == 1) {
            lastAcceptedLocation = new Location(location);
        }else
            {
            if ((location.getLatitude() == lastAcceptedLocation.getLatitude()) &&
                    (location.getLongitude() == lastAcceptedLocation.getLongitude())
                    && (!networkLocation)) {
                locationCount--; //don't count, same number of locations
            }
        }
        lastAcceptedLocation.setLatitude(location.getLatitude());
        lastAcceptedLocation.setLongitude(location.getLongitude());
        boolean isForceGpsAtStart=AppUtils.isForceGpsAtStart();
        if (!running&& isForceGpsAtStart) {
            //wait for respectable number of satellites at the start
            boolean gpsState=false;
            if (acceptZeroSatellites && (satelliteCount==0))
                gpsState=true;
            if (satelliteCount>=baseSatellites)
                gpsState=true;

            // Before the meter is running with force-GPS-at-start, network fixes and GPS fixes
            // with too few satellites are refused. A GPS fix resets the count to 0, so only
            // network fixes can get past this after ten counted tries.
            if (((networkLocation) || (!gpsState)) && (locationCount<10)) {

                if (!networkLocation )
                    locationCount=0;
                if (networkLocation)
                    rejectReason= 30;
                else
                    rejectReason= 37;
                rejectCode = "Carrier->" + lastProvider+" numloc="+locationCount;

                return false;
            }
        }

        // allow 10 m of slack on the reported accuracy
        double accuracy=location.getAccuracy()-ACCURACY_BUFFER;
        if (accuracy<MIN_ACCURACY) accuracy=MIN_ACCURACY;
        if ((accuracy<MIN_ACCURACY) || (accuracy>accCheck)) {
            if (locationCount<999999) {
                rejectReason = 31;
                        rejectCode = "Accuracy->" + accCheck + "Carrier->" + lastProvider + " numloc=" + locationCount;


                return false;
            }
        }

        // The history holds only its starting marker, so this fix becomes the first stored
        // location. cacheTotal then points at index 1.
        if (locationHistory.size() == 1) {
            onSatelliteFix(location.getTime());


            synchronized (locationHistory) {
                locationHistory.add(location);
            }
            locationCount = 0;
            previousCacheTotal =cacheTotal;
            cacheTotal = locationHistory.size() - 1;

            saveState(false);
            return true;
        }
    }



	//a gps location should have satellites (not 0)
        boolean gpsState=false;
        if (acceptZeroSatellites && (satelliteCount==0))
            gpsState=true;
        if (satelliteCount>=baseSatellites)
            gpsState=true;

        if ( (!isStopped ) && (!gpsState) && (location.getSpeed()>-990) ) {

            rejectReason = 37;

	               	rejectCode = "Numberofsatellites " +
			                       satelliteCount;


            return false;
        }
	if (location.getTime() < cutoffTime) {
		rejectReason = 32;

		rejectCode = "FromThePast" +
				       location.getTime() +
				       " Time:" +
				       cutoffTime;

		return false;
	}

    double deltatisd = 0.0;
	double aceleration = 0.0;
    boolean repeated=false;
	Location last=null;
    if (locationHistory.size()>0) {
        int sz = locationHistory.size();
        Object o = locationHistory.get(sz - 1); // get last historical location (if available)

        // make sure it is a Location item, date will be skipped
        if (!o.getClass().getName().contains("Date")) {
             last = (Location) o;

			deltatisd = location.getTime() - last.getTime();

			if (deltatisd < 0) {
				//in the past
				rejectReason = 32;
				rejectCode = "MoveTisd<0" +
						deltatisd +
						" MovTim=" +
						location.getTime() +
						" Last=" +
						last.getTime() +
						" Siz=" +
						(sz - 1);

				return false;
			}

			// Two fixes with the same timestamp are rejected here. Letting one through would also
			// make deltaSeconds zero in the acceleration step below.
			if (deltatisd == 0.0) {
				rejectReason = 33;

				rejectCode = "MoveTISD=" + 0;


				return false;
			}

            if (location.getAccuracy() < MIN_ACCURACY) {
                rejectReason = 31;
                rejectCode = "MoveAccuracy<0" + location.getAccuracy();
                return false;
            }
            if (location.getSpeed() < 0.0F && location.getSpeed() > -990) {
                rejectReason = 34;
                rejectCode = "MoveSpeed" + location.getSpeed();
                return false;
            }
            repeated = false;
            if (location.getSpeed() < LOW_SPEED_KMS && location.getSpeed() >= MIN_ACCURACY) {
                if ((location.getAccuracy() > accCheck ) && (locationCount<999999)) {
					rejectReason = 31;
					rejectCode = "MoveNumberLocations " + location.getAccuracy() + " locations:" + locationCount;

					return false;
				}
				if (cacheTotal !=0) {
                    Location previousLocation = (Location) locationHistory.get(cacheTotal);

                    // only if it was slowing down, not when stopped.
                    if (accuracyLimit != 999) {


                        if (previousLocation.getSpeed() > location.getSpeed() && previousLocation.getSpeed() >= -990) {
                            accuracyLimit = (int)location.getAccuracy(); //this is used for the last stopping point
                        }
                    }
                    else
                    {
                        accuracyLimit = (int)location.getAccuracy(); //this is used for the last stopping point

                    }

                }
                // at low speed a fix no more accurate than the best so far keeps the previous position
                if (location.getAccuracy() > accuracyLimit) {
                    repeated = true;
                }else
                {
                    // A fix exactly equal to the limit also counts as repeated.
                    repeated = location.getAccuracy() >= accuracyLimit;
                    // Lowering the limit to one below the truncated accuracy means the next fix
                    // must be clearly better. For example, 12.4 m sets the limit to 11, so a later
                    // 11.5 m fix is repeated.
                    accuracyLimit= (int)(location.getAccuracy()-REPEAT_ACCURACY_OFFSET);
				}
			}
            // The previous fix had no speed and both coordinates moved. Such a fix is accepted
            // only within accCheck, and it does not allow a move update.
            if ((last.getSpeed() < -990) && (last.getLatitude() != location.getLatitude()) && (last.getLongitude() != location.getLongitude())) // speed unknown on the last
            {

                    // previous speed unknown and position changed: accept only a fix with good accuracy
                    if (((location.getAccuracy() < MIN_ACCURACY) ||
                            (location.getAccuracy() > accCheck)) && (locationCount<499999)) {
                            rejectReason = 31;
                        rejectCode = "Movedontknow" +
                                location.getAccuracy() +
                                " Locs:" +
                                locationCount;
                        return false;
                    }
                    allowMoveUpdate = false;
            }

            double distanceDelta2 = 0.0;
            // cacheTotal 0 means no accepted location is indexed yet. In that case distance,
            // elapsed time and acceleration all stay 0.
            if (cacheTotal !=0) {
                // compare against the last accepted location instead of the last stored one
                last = (Location) locationHistory.get(cacheTotal);
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), last.getLatitude(), last.getLongitude(), distanceResult);

                distanceDelta2 =(double)distanceResult[0]; // distance in meters
            }

            double deltaSeconds = 0.0;
            if (cacheTotal !=0) {
                deltaSeconds = (double)(location.getTime() - last.getTime()) / 1000d;
            }

            double speedTmp = location.getSpeed();
            if (cacheTotal !=0 && location.getSpeed()>-990) {
                if (location.getSpeed() < MIN_ACCURACY)
                    speedTmp = last.getSpeed();
            }

            if ((distanceDelta2 != 0.0) && (last.getSpeed() != 0.0) && (last.getSpeed()>-990)) {

                // Constant-acceleration estimate from d = v0·t + a·t²/2, giving a = 2d/t² − 2v0/t.
                // For example, 100 m in 5 s from 10 m/s gives 200/25 − 20/5 = 8 − 4 = 4 m/s²,
                // which is inside the ±7 limit.
                aceleration = 2d * distanceDelta2 / (deltaSeconds * deltaSeconds) - 2f * last.getSpeed() / deltaSeconds;
            }

            // Applies only when the new fix reports a known speed. 55.5 m/s is about 200 km/h
            // (55.5 × 3.6 = 199.8). A hit sets rejectedBySpeed, and because this path returns, the
            // position is never saved.
            if ((location.getSpeed() > -990) && ((speedTmp >= MAX_SPEED_MS) || (aceleration > MAX_ACCELERATION_2D) || (aceleration < -MAX_ACCELERATION_2D))) {

                rejectReason = 39;

                rejectCode = "Speed/Veloc->" +
                        speedTmp +
                        "/" +
                        aceleration+ " " + String.valueOf(locationHistory.size());

                rejectedBySpeed = true;
                allowMoveUpdate = true;

                return false;
            }

		} else {
            // After a Date marker the fix must not predate it. The accuracy test here uses the raw
            // value without the 10 m slack. allowMoveUpdate is cleared unless the marker is the
            // only entry.
            Date date = (Date) o;
            if (location.getTime() < date.getTime()) {
                rejectReason = 32;
                rejectCode = "MoveDate" +
                        location.getTime() +
                        " Time:" +
                        date.getTime();

                return false;
            }

            double accuracy = location.getAccuracy();
            if (((accuracy < MIN_ACCURACY) ||
                    (accuracy > accCheck)) && (locationCount<999999)) {
                rejectReason = 31;
                rejectCode = "MoveAccuracy" +
                        location.getAccuracy() +" accCheck:"+accCheck;

                return false;
            }
            if (locationHistory.size()>1)
                allowMoveUpdate = false;
        }
    }

    locationCount=0;
    Location newLocation = new Location(location);
    // A repeated fix copies position, altitude and accuracy from last, forces speed to 0 and keeps
    // the new time. last is the entry at cacheTotal when cacheTotal is non-zero.
    newLocation.setLatitude((repeated) ? last.getLatitude() : location.getLatitude());
    newLocation.setLongitude((repeated) ? last.getLongitude() : location.getLongitude());
    newLocation.setAltitude((repeated) ? last.getAltitude() : location.getAltitude());
    newLocation.setAccuracy((repeated) ? last.getAccuracy() : location.getAccuracy());
    newLocation.setSpeed((repeated) ? 0 : location.getSpeed());
    newLocation.setTime(location.getTime());

	if (!isStopped)
	{String tag="";

		String localprovider=newLocation.getProvider();
		if (localprovider==null)
			tag=" ? ";
		else
			tag=TAG_PROVIDER+ localprovider +TAG_PROVIDER;

        String saveMsg="A=saveGPS "+tag+String.valueOf(locationHistory.size()+" tim="+newLocation.getTime()+ " rep="+((repeated) ? "YES" : "NO"));
        //save even if repeated locations
        DebugLog.logBreadcrumb(saveMsg);
        if (repeated) DebugLog.logBreadcrumb("A=Repeated   lat="+newLocation.getLatitude()+ " lon="+newLocation.getLongitude());
        synchronized (locationHistory) {
            // An empty history never receives a location here, so stored locations always follow
            // an earlier entry.
            if (locationHistory.size()!= 0)
                locationHistory.add(newLocation);
        }
        saveState(false);
    }

    if (!rejectedBySpeed)
    {
        prefsEditor.putString(("HEREIAMSETPOSITION"), String.valueOf(System.currentTimeMillis()));
        prefsEditor.commit();
    }

    // Only fixes with a known speed move cacheTotal, and they point it at the last history entry.
    if ((location.getSpeed()>=-990)) {
        previousCacheTotal = cacheTotal;
        cacheTotal = locationHistory.size() - 1; // we use this to find the last one later
    }
	return true;
}


	/**
	 * Loads the limits of dataLogger.level into dataLogger. Levels 1–4 have a limit, level 5 is
	 * unbounded, and any other level zeros the unit price and units.
	 */
	private static void applyTariffLevel(final boolean requestRefresh, final boolean advanceLevel)
{

    // requestRefresh starts the next distance/time units from the current limits and updates the description text
    // advanceLevel moves to the next level of the tariff's area limits

    double localArea_price;
    double localArea_limit;
    double lArea_unit_time;
    double local_unit_dist;
    int limitType=2;

    if (advanceLevel) {
        dataLogger.level++;
        DebugLog.logBreadcrumb("I=New_LIMIT->"+dataLogger.level);

    }

    switch(dataLogger.level)
    {

        case 1: localArea_limit=currentTariff.area_limit1;
            lArea_unit_time=currentTariff.area_unit_time1;
            // A zero unit time or distance becomes 9999999, which pushes the next boundary out of
            // reach.
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            // The tariff unit distance is in km and is stored here in metres. For example, 0.25
            // becomes 250.
            local_unit_dist=(double)(currentTariff.area_unit_dist1)*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=currentTariff.area_price1;
            if (currentTariff.area_unit_limit_type1.equals("D")) limitType=1;
            break;
        case 2: localArea_limit=currentTariff.area_limit2;
            lArea_unit_time=currentTariff.area_unit_time2;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=(double)(currentTariff.area_unit_dist2)*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=currentTariff.area_price2 ;
            if (currentTariff.area_unit_limit_type2.equals("D")) limitType=1;
            break;
        case 3: localArea_limit=currentTariff.area_limit3;
            lArea_unit_time=currentTariff.area_unit_time3;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=(double)(currentTariff.area_unit_dist3)*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=currentTariff.area_price3 ;
            if (currentTariff.area_unit_limit_type3.equals("D")) limitType=1;
            break;
        case 4: localArea_limit=currentTariff.area_limit4;
            lArea_unit_time=currentTariff.area_unit_time4;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=(double)(currentTariff.area_unit_dist4)*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=currentTariff.area_price4 ;
            if (currentTariff.area_unit_limit_type4.equals("D")) limitType=1;
            break;
        case 5: localArea_limit=99999999;
            lArea_unit_time=currentTariff.area_unit_time5;
            lArea_unit_time=(lArea_unit_time==0) ? 9999999 :lArea_unit_time;
            local_unit_dist=(double)(currentTariff.area_unit_dist5)*1000;
            local_unit_dist=(local_unit_dist==0) ? 9999999 :local_unit_dist;
            localArea_price=currentTariff.area_price5 ;
            limitType=0;
            break;
        default: localArea_limit=0;
            lArea_unit_time=0;
            local_unit_dist=0;
            localArea_price=0 ;
            limitType=0;
            break;
    }

    currentTariff.increment = localArea_price;
	dataLogger.rateIncrement=0;//recalculates increment
	if (dataLogger.rateDivisor!=0)
        dataLogger.rateIncrement=(localArea_price*lArea_unit_time/dataLogger.rateDivisor);
	dataLogger.currentPrice=localArea_price;

    // A zero limit sets a very high limit and keeps the previous limitType.
    if (localArea_limit!=0)
    {
        dataLogger.limit=localArea_limit;
        dataLogger.limitType=limitType;
    }
    else{
        //  to avoid crazy fares, we need to put high limit
        dataLogger.limit=99999999;
    }

	if (requestRefresh)
	{
        DebugLog.logBreadcrumb( "I=New_LIMIT_Dist1->" + dataLogger.distanceStart + " -> " + dataLogger.distanceNext);
        // The distance grid continues from the last boundary, while time units restart from the
        // current total time.
        dataLogger.distanceStart=dataLogger.distanceNext;
		dataLogger.distanceNext=dataLogger.distanceStart+local_unit_dist;
		dataLogger.timeStart=dataLogger.totalTime;
		if ((advanceLevel) && (dataLogger.level==1) && (currentTariff.area_startingcharge_includes==0))
            dataLogger.timeStart=0;
          dataLogger.timeNext=dataLogger.timeStart + lArea_unit_time;

		if (distanceBased && (local_unit_dist!=0) && (!AppUtils.busy))
		{
            // Price per km is 1000 / unit metres × unit price. For example, 250 m at 0.50 gives
            // 2.00.
            detailText = currentTariffName + " "+ AppUtils.moneyFormat.format(1000d/local_unit_dist*localArea_price) + " " + currentTariff.area_ccy;
			if (AppUtils.isSwissTariff()) {
                prefsEditor.putString("MAINDESCTEXT", AppUtils.getResourceString( R.string.km_0_75));
            }
		}
		else if ((!distanceBased) && AppUtils.isSwissTariff() && (!AppUtils.busy) )
         {
                prefsEditor.putString("MAINDESCTEXT", AppUtils.getResourceString(R.string.speed_30_km5e14_78_32_sfr));
            }
	}
	else
	{
		// The reverse of the refresh branch: distance units restart from the current total
		// distance, while the time grid continues from the last boundary.
		dataLogger.distanceStart=dataLogger.totalDistance;
		if ((advanceLevel) && (dataLogger.level==1) && (currentTariff.area_startingcharge_includes_type==0))
			dataLogger.distanceStart=0;


		DebugLog.logBreadcrumb( "I=New_LIMIT_Dist2->" + dataLogger.distanceNext + " -> " + dataLogger.distanceStart+" "+ local_unit_dist);

		dataLogger.distanceNext=dataLogger.distanceStart+local_unit_dist;

        dataLogger.timeStart=dataLogger.timeNext;
		dataLogger.timeNext=dataLogger.timeStart+lArea_unit_time;

	}

}



}
