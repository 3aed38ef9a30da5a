package com.altavo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import route.MapPolyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FareEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	final String tag;

	static String deviceId = "";
	static String lastSpoken = "";

	public static String statusText2 = "";
	static String lastLine1 = "blabla";

	static String lastLine2 = "blabla";
	public TextView fareLabel;
	public TextView fareLabel2;
	public TextView distanceLabel;

	String lastKey;
	long startTime;

	boolean hasGps;

	int idleState;

	static int tickCounter = 0;

	String lastTripId;
	int count;
	static double accruedPrice = 0.0d;
	static int processId = 0;

	static ActivityManager activityManager = null;

	private boolean fareRunning = false;

	static SharedPreferences preferences;
	public static com.google.android.gms.location.i_2 locationClient;

	static Location lastKnownLocation = null;
	final int instanceId;

	static boolean isLogging = false;
	PowerManager powerManager;

	static PolylineOptions polylineOptions = null;
	static MapPolyline obdSink = null;

	static ArrayList firstItems = new ArrayList();
	static ArrayList secondItems = new ArrayList();
	static ArrayList thirdItems = new ArrayList();
	static ArrayList fourthItems = new ArrayList();

	public static String startAction = "ACTION_START_GCMBROADCASTRECEIVER";
	static Map cache = new HashMap();
	public static boolean running = false;

	static String lastMessage = "";

	static boolean calcRunning = false;
	static int currentStep = 1;
	static boolean enabledFlag = true;

	public static boolean distanceBased = false;

	static int errorCount = 0, retryCounter = 0;
	static String lastStatus = "",
			driverStatusText = "";

	static tarifdata currentTariff;
	SimpleDateFormat timeFormat;

	static int modeCount = 2;

	public ImageView statusIcon = null;

	static SharedPreferences prefs = null;

	public TextView fareText = null;

	public TextView assignedText = null;
	public View overlayView = null;
	public View panelView = null;

	public View headerView = null;

	public View footerView = null;
	public TextView distanceTextView = null;
	public View bannerView = null;
	private DataSource dataSource;
	private BackgroundServiceReceiver backgroundReceiver;

	AlertDialog dialog = null;

	static FareState fareState;
	static FareState secondFareState;

	static boolean isStopped = true;
	String separator = "  ";
	long lastUpdate = 0L;
	static int activeTariffIndex = -1;
	static String fareDisplay = "---";
	static int selectedIndex = -1;

	static double lastSpeed = 0d;

	static String currencySymbol;

	/**
	 * Masking happens only when allowNetwork is false, a currency symbol is set and the price is
	 * nonzero. Every other case returns the full formatted amount.
	 */
	public static String formatFare(double price) {
		if (allowNetwork) {
			return AppUtils.moneyFormat.format(price);
		}
		if (currencySymbol.equals("")) {
			return AppUtils.moneyFormat.format(price);
		}
		if (price == 0d) {
			return AppUtils.moneyFormat.format(0L);
		}
		// Only the last digits of the fare are shown, the rest is masked
		int d = currentTariff.digits;
		// A zero digits value would make the remainder NaN, so 1 is used instead.
		if (d == 0) {
			d = 1;
		}
		// Worked example: digits 100 and price 1234.5 give a remainder of 34.5, shown as "***"
		// followed by the formatted 34.5.
		double r = price % d;
		String ss = AppUtils.moneyFormat.format(r);
		// With digits 1 the remainder is always below 1, for example 12.75 gives 0.75, and the
		// first character of its formatted form is cut off.
		if (currentTariff.digits == 1) {
			ss = ss.substring(1);
		}
		return "***" + ss;
	}

	static String lastSpoke = "";
	static String closestDefault = "";
	static boolean allowNetwork = true;

	/**
	 * Sets fareState.t to the started g-sized units of q times the tariff increment. If
	 * area_wait_price, area_unit_time1 or g is zero, t keeps its previous value.
	 */
	private static void calcDistanceCharge() {
		double freeKm = currentTariff.area_wait_price;
		if (freeKm == 0d) {
			return;
		}
		double internalValue = currentTariff.area_unit_time1;
		if (internalValue == 0d) {
			return;
		}
		double queueThreshold = fareState.g;
		if (queueThreshold == 0d) {
			return;
		}
		double charge = fareState.q;
		// Started units are rounded up
		int rounded = (int) (charge / queueThreshold);
		if (rounded * queueThreshold != charge) {
			++rounded;
		}
		fareState.t = rounded * currentTariff.increment;
	}

	static void calcWaitCharge() {
		double ratePerMinute = currentTariff.area_wait_price;
		if (ratePerMinute == 0d) {
			return;
		}
		double idleSeconds = fareState.j;

		// The metered amount is the sum of j and k. Nothing is charged until it passes
		// area_wait_after, and below that l keeps its previous value rather than being reset.
		double metered = idleSeconds + fareState.k;
		double afterMinutes = currentTariff.area_wait_after;
		double excess = metered - afterMinutes;
		if (excess < 0d) {
			return;
		}

		// Started waiting chunks are rounded up
		double chunkMinutes = currentTariff.area_wait_min;
		// Worked example: metered 8, area_wait_after 3 and area_wait_min 2 give an excess of 5.
		// That is 2.5 chunks, rounded up to 3, so l is 3 times area_wait_price. An excess of
		// exactly 0 charges nothing.
		int chunks = (int) (excess / chunkMinutes);
		chunks = chunks * chunkMinutes != excess ? chunks + 1 : chunks;
		double charge = chunks * ratePerMinute;

		fareState.l = charge;
	}

	/**
	 * Same calculation as calcWaitCharge but on secondFareState. Change both together so the two
	 * states are priced alike.
	 */
	static void calcWaitChargeAlt() {
		double ratePerMinute = currentTariff.area_wait_price;
		if (ratePerMinute == 0d) {
			return;
		}
		double idleSeconds = secondFareState.j;

		double metered = idleSeconds + secondFareState.k;
		double afterMinutes = currentTariff.area_wait_after;
		double excess = metered - afterMinutes;
		if (excess < 0d) {
			return;
		}

		double chunkMinutes = currentTariff.area_wait_min;
		int chunks = (int) (excess / chunkMinutes);
		chunks = chunks * chunkMinutes != excess ? chunks + 1 : chunks;
		double charge = chunks * ratePerMinute;

		secondFareState.l = charge;
	}

	public static void toggleMeter() {
		if(AppUtils.busy){
			refreshObdPrice();
		}else{
			refreshEnginePrice();
		}
	}

	public static void saveTariffList(ArrayList listU0) {
		// Walking backwards keeps the indexes of entries not yet visited valid after a removal.
		// The loop stops before index 0, so the first entry is kept even when its area_ref is
		// negative. The caller's list is changed in place.
		for (int i = listU0.size()-1; i > 0; --i) {
			tarifdata td = (tarifdata) listU0.get(i);
			if (td.area_ref < 0) {
				listU0.remove(i);
			}
		}
		// The file name carries the historyFolder suffix, so lists stored under different suffixes
		// do not overwrite each other. A failed write is dropped without notice to the caller.
		try {
			FileOutputStream o = MyApp.getAppContext().openFileOutput("TariffObject41" + AppUtils.historyFolder, Context.MODE_PRIVATE);
			ObjectOutputStream w = new ObjectOutputStream(o);
			w.writeObject(listU0);
			w.close();
			o.close();
		} catch (Exception e) {
		}
	}

	private void createWidgetView() {
		LayoutInflater layoutInflater = (LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bannerView = layoutInflater.inflate(R.layout.widget, null);

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		int saveX = 0;
		int saveY = 0;
		// The position is applied only when both saved values parse. Otherwise the window keeps
		// its default placement.
		try{
			String x = AppUtils.getLoginString("WIDGET_X");
			String y = AppUtils.getLoginString("WIDGET_Y");
			saveX = Integer.parseInt(x);
			saveY = Integer.parseInt(y);
			params.x=saveX;
			params.y=saveY;
		}catch(Exception e){
		}

		try {

			windowManager = (WindowManager) MyApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			// When canShowWidget is false the view is not added. It is still inflated and its
			// children are looked up below, so the fields used by updateWidget are set.
			if ( AppUtils.canShowWidget() ) {
				windowManager.addView(bannerView, params);
			}
		} catch (Exception e) {
			Log.e("MTC", "Widget error");
		}
		statusIcon = (ImageView) bannerView.findViewById(R.id.widgetSign);
		fareText = (TextView) bannerView.findViewById(R.id.widgetText);
		headerView = bannerView.findViewById(R.id.linearLayout41);
		fareLabel = (TextView) bannerView.findViewById(R.id.widgetTextH1);
		fareLabel2 = (TextView) bannerView.findViewById(R.id.widgetTextH2);
		distanceLabel = (TextView) bannerView.findViewById(R.id.widgetTextH3);
		fareLabel.setText(AppUtils.getResourceString(R.string.str_status));
		assignedText = (TextView) bannerView.findViewById(R.id.widgetSignText);
		distanceTextView = (TextView) bannerView.findViewById(R.id.widgetSignSub);
		overlayView = bannerView.findViewById(R.id.popupLayout);
        // panelView and footerView both point to the same view.
        panelView = bannerView.findViewById(R.id.view6);
		footerView = bannerView.findViewById(R.id.view6);

		bannerView.setOnTouchListener(new View.OnTouchListener() {
		    private int startParamX;
		    private int startParamY;
		    private float touchStartX;
		    private float touchStartY;

		    int moveCount=0;

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	final int eventAction = event.getAction();
		    	DebugLog.logBreadcrumb("I=FareEngine_Widge_Action->"+eventAction);
		        switch (eventAction) {

		            case MotionEvent.ACTION_DOWN: {
		                startParamX = params.x;
		                startParamY = params.y;
		                touchStartX = event.getRawX();
		                touchStartY = event.getRawY();
		                return false;
		            }

		            case MotionEvent.ACTION_UP: {
		            	DebugLog.logBreadcrumb("I=FareEngine_Widget_ActionUp->"+moveCount);
		            	// A drag ends here without opening the app
		            	if(moveCount>10&&moveCount!=0){
		            		moveCount=0;
		            		return true;
		            	}
		            	moveCount=0;
		            	DebugLog.logBreadcrumb("I=FareEngine_Widget_ActionUp_StartingNew");
		            	if(AppUtils.hasV3Url()&&FareEngine.isStopped){
		            		AppUtils.retryCount=1;
                        }else{
                        	AppUtils.retryCount=0;
                        }
		                Intent gg = new Intent(MyApp.getAppContext(), AltaVoActivity.class);
        				gg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				startActivity(gg);

		                return true;
		            }

		            case MotionEvent.ACTION_MOVE: {

		                // The window follows the finger by the raw offset from where the touch
		                // began. The position is saved on every move so createWidgetView can
		                // restore it.
		                params.x = startParamX + (int) (event.getRawX() - touchStartX);
		                params.y = startParamY + (int) (event.getRawY() - touchStartY);

		                //update the layout with new X & Y coordinate
		                if (windowManager != null) {
		                    windowManager.updateViewLayout(bannerView, params);
		                }

						AppUtils.setLoginString("WIDGET_X", ""+params.x);
						AppUtils.setLoginString("WIDGET_Y", ""+params.y);

		                moveCount++;
		                return true;
		            }

		            case MotionEvent.ACTION_OUTSIDE: {
		                return false;
		            }
		            default:
		                break;
		        }

		        return true;
		    }

	});

	}

	private static void showToast(String s)
	{
		DebugLog.logBreadcrumb("I=TOAST->"+s);
		View toastView = createMessageView(s, null, "-65536");
		Toast t = new Toast(MyApp.getAppContext());
		t.setView(toastView);
		t.setGravity(Gravity.BOTTOM, 0, 0);
		t.show();
	}

	/**
	 * Returns true only on the automatic-offline path. The timeout path shows the question itself
	 * and still returns false. Checks run in order, so a showing dialog, no v3 URL, a disabled
	 * alert or STOPPED being false ends it early.
	 */
	private boolean shouldShowOfflineAlert() {
		if (dialog != null && dialog.isShowing()){
			return false;
		}

		if (!AppUtils.hasV3Url()) {
			return false;
		}
		if(!AppUtils.getLoginString(AppConstants.OFFLINE_ALERT_ENABLED).equals("true")){
			return false;
		}

		boolean isS = AppUtils.prefs.getBoolean("STOPPED", true);
		// While STOPPED is false the last action time is refreshed, so the idle timeout counts
		// from the last call made in that state.
		if (!isS) {
			AppUtils.setLoginString("LASTACTIONTIME", ""
					+ (new Date().getTime()));
			return false;
		}
		boolean ito = AppUtils.prefs.getBoolean("PROCESSINGSTOPPED", true);
		if (ito) {
			return false;
		}

		int autoLogMin = AppUtils.getNoActivityTimeout();
		if (autoLogMin == 0) {
			return false;
		}
		// Minutes to milliseconds, for example 15 minutes gives 900000.
		int autoLogTimeout = autoLogMin * 60000;

		boolean inBack = MyApp.isAppInBackground();

		Activity activity = null;
		// powerManager is assigned in startForegroundMode only after the foreground start
		// succeeds, and this check needs it set.
		if (AppUtils.isDispatchAutomaticOffline() && (inBack||!powerManager.isInteractive())) {

			activity =  MyApp.getCurrentActivity();
			if(activity instanceof CabRequestedActivity){
				return false;
			}

			if(activity instanceof DriverArrivedActivity){
				return false;
			}

			// An eHailTrip value other than "Yes" blocks going offline, but a missing value does
			// not.
			if(AppUtils.resultCache!=null){
				String eFT = (String) AppUtils.resultCache.get("eHailTrip");
				if(eFT!=null){
					if(!eFT.equals("Yes")){
						return false;
					}
				}
			}

			return true;
		}

		String lastAct = AppUtils.getLoginString("LASTACTIONTIME");
		if (lastAct.equals("")) {
			return false;
		}
		if ((Double.parseDouble(lastAct) + autoLogTimeout) < new Date().getTime()) {
			// The timestamp is reset before asking, so the question cannot come back until another
			// full timeout has passed.
			AppUtils.setLoginString("LASTACTIONTIME", ""
					+ (new Date().getTime()));
			DebugLog.logBreadcrumb("I=Going offline alert asking question");
			activity =  MyApp.getCurrentActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					final MediaPlayer player = MediaPlayer.create(MyApp.getAppContext(), notification);

					TextView title = AppUtils.createLabelView (AppUtils.getResourceString(R.string.ttl_altavo));
					AlertDialog.Builder builder3 = new AlertDialog.Builder(
							MyApp.getCurrentActivity());
					AlertDialog.Builder builder2 = builder3
							.setMessage("")
							.setCancelable(true)
							.setMessage(
									AppUtils.getResourceString(R.string.str_are_you_busy))
							.setCustomTitle(title).setPositiveButton(AppUtils.getResourceString(R.string.button_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();
											player.stop();
										}
									});
					try {
						dialog = builder2.create();
						dialog.show();
					} catch (Exception e) {
					}
					final Handler handler = new Handler();
					// Goes offline when the question stays unanswered
					final Runnable runnable = new Runnable() {
						public void run() {
							if (dialog != null && dialog.isShowing()) {

								try {
									dialog.dismiss();
								} catch (Exception e) {
								}
								DebugLog.logBreadcrumb("I=Going offline alert was not answered");
								sendDriverStatus("Not Available");
							}
						}
					};

					try{
						// Any dismissal, by the button or by cancelling, removes the pending
						// 30-second offline check.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								handler.removeCallbacks(runnable);

							}
						});
					}catch(Exception e){
					}

					handler.postDelayed(runnable, 30000);

				}
			});
		}
		return false;
	}

	private void startForegroundMode() {
		Notification n = buildNotification();
		// On API 34 and later the location service type is passed. If the start throws, the method
		// returns before powerManager, the preference listener, activityManager and processId are
		// set.
		if(Build.VERSION.SDK_INT >= 34) {
			try {
				startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			} catch(Exception e) {
				DebugLog.logBreadcrumb("!"+ "⛔" + "!" + "⛔" + "!" + "⛔" + "!" + "⛔");
				return;
			}
		} else {
			startForeground(1, n);
		}
		powerManager = (PowerManager) MyApp.getAppContext().getSystemService(POWER_SERVICE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		activityManager = (ActivityManager)MyApp.getAppContext().getSystemService(ACTIVITY_SERVICE);
		processId = android.os.Process.myPid();
		lastUpdate = 0L;
	}

	private void updateWidget(final String totalPrice, final String line1, final String line2, final boolean kill) {
		if (!AppUtils.canDrawOverlays(MyApp.getAppContext())) {
			return;
		}

		boolean inBack = MyApp.isAppInBackground(); 

		// Any foreground screen other than AltaVoActivity counts as background here, so the
		// widget may also appear over the app's other screens.
		if (!inBack && !(MyApp.getCurrentActivity() instanceof AltaVoActivity) ) {
			inBack = true;
		}

		boolean showIt = false;

		if (inBack && (AppUtils.canShowWidget())) {
			showIt = true;
		}
		// A stopped state hides the fare widget, but pending trips can still show it further down.
		if(showIt && AppUtils.prefs.getBoolean("STOPPED", true)){
			showIt = false;
		}

		// Calls arriving while fareRunning is set are dropped. The runnable posted below ends with
		// setEngineActive(this, false) on both the kill path and the normal path.
		if (fareRunning) {
			return;
		}

		fareRunning = true;

		final boolean backBack = inBack;
		final boolean show = showIt;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {

					boolean visible = show;
					DebugLog.logBreadcrumb("I=WIDGET_SHOW->"+show+" Kill->"+kill);
					if(kill){
						if(bannerView!=null){
							bannerView.setVisibility(View.GONE);
						}
						setEngineActive(FareEngine.this, false);
						return;
					}
					if (FareEngine.this.bannerView == null){
						runPendingUpdate(FareEngine.this);
					}
					if (FareEngine.deviceId == null){
						FareEngine.deviceId = "oldstuff";
					}
					String endOfTrip = AppUtils.getLoginString("ENDOFTRIPBUTTONTEXT");

						// The first update stores the price with the two-space separator, so the
						// next call with the same price still redraws. After that the separator is
						// empty and unchanged prices are skipped. A change in the end-of-trip text
						// also forces a redraw.
						if (!totalPrice.equals(FareEngine.deviceId) || !FareEngine.lastSpoken.equals(endOfTrip)) {
							FareEngine.deviceId = totalPrice + FareEngine.this.separator;
							FareEngine.this.separator = "";
							FareEngine.lastSpoken = endOfTrip;
							FareEngine.this.fareText.setText(totalPrice);

							int color = AppUtils.prefs.getInt("PRICEACCRUEDCOLOR", 0);
							if(color!=0){
								FareEngine.this.fareText.setTextColor(color);
							}

							FareEngine.this.fareLabel.setText(endOfTrip);

							try{
								FareEngine.this.fareLabel.setTextColor(AppUtils.getActivity().statusLabel.getCurrentTextColor());
							}catch(Exception e){
							}
							FareEngine.this.fareLabel.postInvalidate();
							FareEngine.this.fareText.postInvalidate();

							if (AppUtils.shouldShowTripStatusInWidget()) {
								FareEngine.this.fareLabel.setVisibility(View.VISIBLE);
							}else{
								FareEngine.this.fareLabel.setVisibility(View.GONE);
							}
							FareEngine.this.bannerView.postInvalidate();
						}

					// The "blabla" start values make the first real lines differ, so they are
					// drawn on the first call.
					if (!line1.equals(FareEngine.lastLine1)) {
						FareEngine.lastLine1 = line1;
						FareEngine.this.fareLabel2.setText(FareEngine.lastLine1);
						FareEngine.this.fareLabel2.postInvalidate();
						FareEngine.this.bannerView.postInvalidate();
					}

					if (!line2.equals(FareEngine.lastLine2)) {
						FareEngine.lastLine2 = line2;
						String line3 = FareEngine.lastLine2.replaceAll("\\n", " ");
						FareEngine.this.distanceLabel.setText(line3);
						FareEngine.this.distanceLabel.postInvalidate();
						FareEngine.this.bannerView.postInvalidate();
					}

					int numAss = 0;
					int numUnAss = 0;
					boolean banner = false;
					boolean numberAss = false;
					boolean hasTrips = false;

					boolean hasV3 = AppUtils.hasV3Url();
					if(hasV3){
						String numberUnds = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDES");
						String numberAssd = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDESOWN");
						String urgency  = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDESOWNURGENCY");
						String closestAssigned = AppUtils.getLoginString("NUMBEROFPREBOOKEDRIDESOWNCLOSEST");
						String closestUnassigned = AppUtils.getLoginString("NUMBEROFPREBOOKEDUNASSIGNEDRIDESOWNCLOSEST");
						try{
							// An unparsable count stays 0 and is treated as no trips.
							numUnAss = Integer.parseInt(numberUnds);
						}catch(Exception e){
						}
						try{
							numAss = Integer.parseInt(numberAssd);
						}catch(Exception e){
						}

						try{
							String removeBlink = AppUtils.getLoginString("REMOVEBLINK");

							if (numUnAss>0){
								numberAss=true;
							}
							if(numAss>0){
								banner = true;
							}
							if(banner){
								// REMOVEBLINK "Y" stops only the assigned label from blinking. The
								// unassigned label still blinks.
								if(removeBlink.equals("Y")){
									banner = false;
								}
							}

							// Worked example: closest "A" with 2 assigned gives "A (2)". An empty
							// text falls back to the dimmed "(No assigned trips)" label and "." in
							// the blink text.
							if(numAss==0){
								closestAssigned += "";
							}else{
								closestAssigned += " ("+numAss+")";
							}

							String blinkText;
							if(closestAssigned.equals("")){
								closestAssigned = AppUtils.translate("(No assigned trips)", "LBL_NOASSIGNED_TRIPS");
								blinkText = ".";
								FareEngine.this.assignedText.setAlpha(.4f);
							}else{
								FareEngine.this.assignedText.setAlpha(1f);
								blinkText = closestAssigned;
							}
							FareEngine.this.assignedText.setText(closestAssigned);

							if(numUnAss==0){
								closestUnassigned = AppUtils.translate("(No unassigned trips)", "LBL_NOUNASSIGNED_TRIPS");
								blinkText = blinkText+" / "+".";
								FareEngine.this.distanceTextView.setAlpha(.4f);
							}else{
								closestUnassigned = closestUnassigned+(numUnAss==0 ? "" : " ("+numUnAss+")");
								blinkText = blinkText+" / "+closestUnassigned;
								FareEngine.this.distanceTextView.setAlpha(1f);
							}
							FareEngine.this.distanceTextView.setText(closestUnassigned);

							// Worked example: "A (2)" with no unassigned trips stores "A (2) / .".
							AppUtils.setLoginString("FAREENGINEBLINKTXT", blinkText);

							// Notifications are repeated at most every five minutes
							if (numAss > 0) {
								// Notifies only when the label is not already blinking at the
								// urgent 150 ms rate.
								if ((FareEngine.this.assignedText.getAnimation() == null ||
										FareEngine.this.assignedText.getAnimation().getDuration() == 2000L) && urgency.equals("Y")) {
									double lastNotified = 0;

									lastNotified = AppUtils.parseDoubleOrDefault(0d, AppUtils.getLoginString(AppConstants.ASSIGNED_NOTIFY_TIME));
									if ((new Date().getTime() - lastNotified) > (double) 300000) {
										AppUtils.setLoginString(AppConstants.ASSIGNED_NOTIFY_TIME,
												"" + (new Date().getTime()));
										AppUtils.showNotification(MyApp.getAppContext(),AppUtils.translate("(Assigned trips starting soon)", "LBL_ASSIGNED_SOON"));
									}
								}
							}

							if (numberAss){
								// Notifies only while this label is not animating. The animation
								// started below keeps later calls quiet until it is cleared.
								if(FareEngine.this.distanceTextView.getAnimation()==null){
									double lastNotified = 0;

									lastNotified = AppUtils.parseDoubleOrDefault(0d, AppUtils.getLoginString(AppConstants.UNASSIGNED_NOTIFY_TIME));
									if ((new Date().getTime() - lastNotified) > (double) 300000) {
										AppUtils.setLoginString(AppConstants.UNASSIGNED_NOTIFY_TIME,
												"" + (new Date().getTime()));
										AppUtils.showNotification(MyApp.getAppContext(),AppUtils.translate("There are unassigned trips", "LBL_UNASSIGNED_TRIPS"));
									}
								}
							}

							if(banner){
								AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
								alphaAnimation.setDuration(urgency.equals("Y") ? 150L:2000L);
								alphaAnimation.setStartOffset(20);
								alphaAnimation.setRepeatMode(Animation.REVERSE);
								alphaAnimation.setRepeatCount(Animation.INFINITE);
								FareEngine.this.assignedText.startAnimation(alphaAnimation);
							}else{
								FareEngine.this.assignedText.clearAnimation();
							}

							if(numberAss){
								AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
								alphaAnimation.setDuration(urgency.equals("Y") ? 150L:500L);
								alphaAnimation.setStartOffset(20);
								alphaAnimation.setRepeatMode(Animation.REVERSE);
								alphaAnimation.setRepeatCount(Animation.INFINITE);
								FareEngine.this.distanceTextView.startAnimation(alphaAnimation);
							}else{
								FareEngine.this.distanceTextView.clearAnimation();
							}

							hasTrips = numAss>0||numUnAss>0;

							// Pending trips show the widget while the app is in the background
							if (!visible) {
								visible = hasTrips && backBack && MyApp.isAppInBackground();
							}
						}catch(Exception e){
						}
					}

					// With a permanent widget and nothing else to show, the widget stays up in the
					// background with only its trip lines, and the fare text and label hidden.
					if (!visible&&AppUtils.isWidgetPermanent() && MyApp.isAppInBackground()) {
						visible = true;
						FareEngine.this.fareText.setVisibility(View.GONE);
						FareEngine.this.fareLabel.setVisibility(View.GONE);
					}else{
						FareEngine.this.fareText.setVisibility(View.VISIBLE);
						FareEngine.this.fareLabel.setVisibility(View.VISIBLE);
					}

					FareEngine.this.overlayView.setVisibility((hasV3&&hasTrips) ? View.VISIBLE:View.GONE);

					DebugLog.logBreadcrumb("I=FareEngineTimer->Showing->"+visible);
					bannerView.setVisibility(visible ? View.VISIBLE:View.GONE);

					setEngineActive(FareEngine.this, false);

			}
		});

		}

	final String logTag;
	final int maxRetries;
	ValuePair currentSample;

	static WindowManager windowManager = null;

	static ArrayList errorLog = new ArrayList();
}
