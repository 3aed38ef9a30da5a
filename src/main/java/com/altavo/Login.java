/*
 * Drives the driver sign-in screen. It reads the user, database, vehicle and odometer input and
 * fetches the cars the user may drive. It then sends a login or logout request to the server,
 * parses the reply, opens or closes the shift session and stores the outcome in the LOGINDETAILS
 * preferences. Server replies are strings cut at "<" into segments whose first two characters are
 * a tag and whose rest is the value; performLogin, processSessionReply and sendAndDispatchRequest
 * all read them that way. Network work runs on plain threads and every view change is posted back
 * with runOnUiThread. The identity and status fields are loaded by loadLoginPrefs in onCreate and
 * written back by saveLoginState, so both must use the same keys, and handleLoginFailure can sign
 * in locally with the last stored credentials when the server gives no usable answer.
 */
package com.altavo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvevo.merchant.reader.api.SumUpAPI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obdsetup.ObdSetup;
import app.config.RecipientValue;

/**
 * Also serves as the CarListAdapter listener: showCarSelection registers it, and onCarSelected
 * receives a row index that is also the position in cars, because the rows are built from cars in
 * the same order.
 */
public class Login extends AppCompatActivity implements CarListAdapter.CarSelectionListener
{
	/**
	 * Set to true by processSessionReply when a logout reply carries MM MTC without a failing
	 * status; nothing in this class sets it back.
	 */
	static boolean offlineLogin;
	/**
	 * Formats the start and end times of the synthetic idle trip written by showOdometerDialog.
	 * onCreate builds it with FareEngine.locale; being static, it is null until the first
	 * onCreate.
	 */
	static SimpleDateFormat dateTimeFormat;
	/**
	 * Parses the trip start time from tag 25 and formats the time parameter of login and logout
	 * URLs; the pattern yields fourteen digits with no separators.
	 */
	static SimpleDateFormat compactDateFormat;
	/**
	 * Session number taken from tag 23, or for a local login the last valid number plus a counter;
	 * it survives restarts through LOGINSESSIONNUMBER.
	 */
	static String sessionNumber = "";
	/**
	 * Shift number from tag 26 of the login reply; addSession copies it into reserve05 of each new
	 * session.
	 */
	static String shiftNumber = "";
	/**
	 * Whether the newest session came from a local login; addSession sets it, and idle-trip
	 * records report it as local Y or N.
	 */
	private static boolean localSession;
	/**
	 * Pause time in milliseconds handed over in the LASTIDLETRIPDISTANCETIME extra; togglePause
	 * uses it instead of the current time whenever it parses as a number.
	 */
	static String lastIdleTripTime;
	/**
	 * Request code matched in onRequestPermissionsResult for the phone-state permission.
	 */
	private static final int MY_PERMISSIONS_PHONE = 100;
	TextInputLayout carPlateLayout;
	EditText carPlateField;
	AlertDialog carDialog;
	/**
	 * The LOGINDETAILS preferences opened in onCreate. prefsEditor is this class's single editor
	 * on that file, so a put staged in one method is written by whichever commit runs next, even
	 * in another method.
	 */
	SharedPreferences prefs;
	EditText pvinField;
	SharedPreferences.Editor prefsEditor;
	ImageView backButton;
	/**
	 * Kept as a field so the click listener on its message can update the text after the dialog
	 * was created.
	 */
	AlertDialog odometerDialog = null;
	/**
	 * Text naming the calculated odometer; showOdometerDialog fills it, and a tap on the dialog
	 * message shows it in place of the explanation.
	 */
	String odometerHint = "";
	/**
	 * At most one snackbar is kept; showSnackbar and fetchCarsForLogin dismiss the current one
	 * before anything new is shown.
	 */
	Snackbar snackbar = null;
	AlertDialog languageDialog = null;
	Activity activity = null;
	/**
	 * URL of the latest login attempt. The worker thread in startLogin sets it, loginauthdelta
	 * appends a delta and resends it, and performLogin looks for delta= in it to add the stored
	 * distance to the server odometer.
	 */
	String loginUrl = "";
	Context context = null;
	String savedUserName = "";
	/**
	 * Hash of the typed password from AppUtils.hashPassword; it is sent as pwd and saved as
	 * loginpassword, which handleLoginFailure compares for a local login.
	 */
	String passwordHash = "";
	/**
	 * Typed password. saveLoginState always writes an empty loginpasswordreadable, so after a
	 * restart this holds an empty string until the user types again.
	 */
	String password = "";
	String database = "";
	String databaseAreas = "";
	String loginExpiry = "";
	/**
	 * True while the driver is on a pause; togglePause flips it, saveLoginState stores it as
	 * logininPause and loadLoginPrefs restores it.
	 */
	boolean paused = false;
	/**
	 * Set by the first normal press of the login button; the forced login by long press on the
	 * sign-in text is refused until this is true.
	 */
	boolean loginButtonPressed = false;
	/**
	 * Set by the long-press forced login. showOdometerDialog then uses a tolerance of 0, which
	 * accepts any deviation, and skips its warning dialog.
	 */
	boolean forcedLogin = false;
	/**
	 * Comes with the car list. When true, startLogin refuses to sign in until selectedCarId is
	 * set, and fetchCarsForLogin adds no public-taxi entry.
	 */
	boolean requiresCar = false;
	AlertDialog menuDialog = null;
	String loginId = "";
	String driverName = "";
	String driverEmail = "";
	String carNumber = "";
	String driverLicence = "";
	String position = "";
	String enteredUserName = "";
	String pvin = "";
	String telephone = "";
	String companyName = "";
	String tachoValue = "";
	String loginCredentials1 = "";
	String loginCredentials2 = "";
	/**
	 * Decides whether startLogin logs in or out and whether refreshLoginUi leaves the name,
	 * database and password fields editable.
	 */
	boolean loggedIn = false;
	/**
	 * True when handleLoginFailure signed in on the device without a server confirmation.
	 */
	boolean loginLocal = false;
	/**
	 * Login and logout times are stored in seconds; loginlogoutdetails multiplies them by 1000
	 * before formatting.
	 */
	long loginTime = 0L;
	long logoutTime = 0L;
	/**
	 * Created lazily by startLogin and loginauthdelta and reused across attempts; the status
	 * methods and dismissProgress close it.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Seconds at the moment startLogin built the request; it becomes loginTime only when the reply
	 * reports success.
	 */
	long loginTimestamp = 0L;
	/**
	 * databaseCode and lastUser key the last car fetch. fetchCarsForLogin skips the request while
	 * both match the fields, and -1 forces a new fetch.
	 */
	int databaseCode = -1;
	String lastUser = "";
	JSONArray cars = new JSONArray();	// List of the cars, even when only one is available
	/**
	 * iDriverVehicleId of the chosen car. An empty value means nothing is chosen, and 0 is the
	 * public-taxi entry that fetchCarsForLogin can append.
	 */
	String selectedCarId = "";
	String selectedCarVirtual = "N";
	boolean phonePermissionGranted = false;
	/**
	 * Sent as the close parameter of the logout URL: N from the logout button of the signed-in
	 * dialog, Y from its positive button.
	 */
	String closeFlag = "N";
	/**
	 * True when another screen opened this one only to handle a pause. onResume then hides part of
	 * the layout and starts pausebutton, and the pause dialogs finish the activity after a choice
	 * or a cancel.
	 */
	boolean fromOtherActivity = false;
	DeviceStateHelper deviceHelper = null;
	/**
	 * Server odometer from tag 30 of the last login reply, reset to 0 for each reply; addSession
	 * stores it as reserve10.
	 */
	String odometerReading = "0";
	/**
	 * Value of tag 31 of the last login reply; addSession stores it as reserve14, which the TSE
	 * threads split on semicolons into four numbers.
	 */
	String extraData = "";
	String extraText = "";
	/**
	 * Image of the day-end receipt drawn by sixtagesabschluss. It stays null until the background
	 * thread has drawn it, so pressing print earlier has no effect.
	 */
	Bitmap receiptBitmap = null;
	TextInputLayout passwordLayout = null;

	/**
	 * Masks the value of every parameter whose name starts with pwd, up to the next ampersand:
	 * user=a&pwd=9f3&pwdclean=xy&db=5 becomes user=a&pwd=***&pwdclean=***&db=5. A null URL passes
	 * through unchanged.
	 */
	private static String redactPasswords(String url)
	{
		// Keeps passwords out of the breadcrumb log
		return url == null ? null : url.replaceAll("(pwd[a-z0-9]*=)[^&]*", "$1***");
	}

	/**
	 * Encodes a query value as UTF-8 form data, so "a b@x" becomes a+b%40x; the catch hands back
	 * the raw value, though UTF-8 is available on every Java runtime.
	 */
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	/**
	 * Handles the logout reply from sendLogoutRequest on the UI thread. The shift counts as closed
	 * only when an MM tag with value MTC is not followed by a 01 tag whose value differs from 0,
	 * counting only tags before 00. Otherwise the text of tag 65 is shown, or a generic connection
	 * error when the reply had none.
	 */
	private void processSessionReply(final String responseText)
	{
		String[] theInfo = responseText.split("<");
		String errorText = null;
		boolean mtcFound = false;
		for (int theCount = 0; theCount < theInfo.length; theCount++)
		{
			// Segments shorter than two characters carry no tag and are skipped, such as the empty
			// one in front of a leading "<".
			if (theInfo[theCount].length() < 2)
			{
				continue;
			}
			String theTag = theInfo[theCount].substring(0, 2);
			String theValue = theInfo[theCount].substring(2);
			// Tag 00 marks the end of the reply; anything after it is ignored.
			if (theTag.equals("00")) break;
			if (theTag.equals("MM"))
			{
				if (theValue.equals("MTC")) mtcFound = true;
			}
			if (theTag.equals("65"))
			{
				errorText = theValue;
			}
			if (theTag.equals("01"))
			{
				// A failing status cancels an MTC marker seen earlier: <MMMTC<011 ends with
				// mtcFound false, while <011<MMMTC ends true.
				if (!theValue.equals("0")) mtcFound = false;
			}
		}
		if (!mtcFound)
		{
			if (errorText == null)
			{
				showStatusMessage(R.string.ERROR_000_CONNERROR, Color.RED);
			}
			else
			{
				showStatusText(errorText);
			}
		}
		else
		{
			// Switches to offline mode: the live V3 URLs are copied to the OFFLINE keys and V3URL
			// is cleared. These edits are only staged and reach storage with the next commit on
			// prefsEditor.
			offlineLogin = true;
			AppUtils.setLoginString(AppConstants.OFFLINE_MODE_KEY, "Y");
			prefsEditor.putString("V3URLOFFLINE", prefs.getString("V3URL", ""));
			prefsEditor.putString("V3URLSERVICEOFFLINE", prefs.getString("V3URLSERVICE", ""));
			prefsEditor.putString("V3URL", "");
			try
			{
				// A failed logout of the reader API only shows a toast; closing the shift
				// continues regardless.
				if (SumUpAPI.isLoggedIn())
				{
					SumUpAPI.logout();
					showToast(AppUtils.getResourceString(R.string.SUMUPSUCCESSLOGEDOUT));
				}
			}
			catch (final Exception e)
			{
				showErrorToast(AppUtils.getResourceString(R.string.SUMUPERRORLOGGINGOUT));
			}
			try
			{
				if (AppUtils.tripRecord != null)
				{
					// The trip-record disconnect runs on its own thread and clears
					// AppUtils.tripRecord whether it succeeds or not. showToast and showErrorToast
					// post to the UI thread, so they may be called from here.
					Thread stopSIXThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							Thread.currentThread().setName("mtc_SIX_Closing");
							try
							{
								AppUtils.tripRecord.disconnect();
							}
							catch (Exception e)
							{
								showErrorToast(AppUtils.getResourceString(R.string.SUMUPERRORLOGGINGOUT));
								AppUtils.tripRecord = null;
								return;
							}
							showToast(AppUtils.getResourceString(R.string.SUMUPSUCCESSLOGEDOUT));
							AppUtils.tripRecord = null;
						}
					});
					stopSIXThread.start();
				}
				Thread getPushTokenThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						AppUtils.fetchPushToken();
					}
				});
				getPushTokenThread.start();
				// SessionUpdateTask receives this activity and the server error text; the
				// push-token fetch and the disconnect run alongside it and none of them is
				// awaited.
				Thread sessionThread = new Thread(new SessionUpdateTask(this, errorText));
				sessionThread.start();
			}
			catch (Exception e)
			{
				// A thread that fails to start is only logged; the UI refresh below still runs.
				DebugLog.logBreadcrumb("I=sessionupdatefailed");
			}
		}
		// Runs for both outcomes so the sign-in text and the editable state of the fields match
		// loggedIn.
		refreshLoginUi();
	}

	/**
	 * Finishes the device side of a closed shift. A running pause is resumed first so that its end
	 * is recorded, then the calendar shift is closed and the session saved. performLogout resets
	 * the screen; because it touches views, this method needs the UI thread. A null error shows a
	 * fixed resource message on white; otherwise the server text is shown on yellow.
	 */
	void onSessionClosed(String error)
	{
		Session session = AppUtils.currentSession;
		// An empty session number means no shift was opened, so there is nothing to close or save.
		if (session != null && !session.sessionnumber.equals(""))
		{
			if (paused)
			{
				AppUtils.resumeSession(AppUtils.currentSession);
				paused = false;
			}
			try
			{
				final GoogleCalendarSync googleCalendarSync = new GoogleCalendarSync();
				googleCalendarSync.closeShift(AppUtils.currentSession);
			}
			catch (Exception e)
			{
				// Calendar event does not exist.
			}
			DebugLog.saveSession(AppUtils.currentSession);
		}
		performLogout();
		AppUtils.checkFreeSubscription();
		if (AppUtils.getLoginString("TSEMANDATORY").equals("Y"))
		{
			// Do not wait for this to complete
			Thread tseThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String msg = AppUtils.getResourceString(R.string.TSECOMMUNICATION);
					String tseCarNumber = AppUtils.getCarNumber();
					String[] sessionTimes = AppUtils.currentSession.reserve14.split(";");
					String sessionTimeBegin = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[0]));
					String sessionTimeEnd = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[1]));
					String kmAtBeginFormatted = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[2]));
					String kmAtEndFormatted = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[3]));
					Session tseSession = AppUtils.currentSession;
					double totalTSE14 = tseSession.rsdouble03 + tseSession.totalfare - tseSession.rsdouble07;
					String totalTSE14Formatted = AppUtils.moneyFormat.format(totalTSE14);
					SimpleDateFormat sdt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
					sdt.format(new Date());
					String loginDatabase = database;
				}
			});
			tseThread.start();
		}
		refreshLoginUi();
		if (error == null)
		{
			showErrorMessage(2132017898);
		}
		else
		{
			showStatusText(error);
		}
	}

	/**
	 * Dispatches popup-menu choices. A password reset needs a user name containing @, otherwise an
	 * info dialog explains; the new password is then asked twice, here and in
	 * confirmPasswordReset. Items not handled here go to the superclass. Any exception is sent to
	 * Crashlytics and the item still counts as handled.
	 */
	private boolean handleMenuItem(final MenuItem item)
	{
		try
		{
			final int iItemId = item.getItemId();
			if (iItemId == R.id.menuRegisterOnline)
			{
				// Open Online Registration
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://signup.example/sign-up")));
				return true;
			}
			if (iItemId == R.id.menuResetPassword)
			{
				DebugLog.logBreadcrumb("U=passwordresetrequest");
				final String userName = ((EditText) findViewById(R.id.edtUserName)).getText().toString();
				if (!userName.contains("@"))
				{
					showInfoDialog();
					return true;
				}
				final EditText editText = new EditText(MyApp.getAppContext());
				editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
				editText.setInputType(AppUtils.adjustInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				AlertDialog.Builder editDialog = new AlertDialog.Builder(context);
				editDialog.setMessage(AppUtils.getResourceString(2132018246)).setCancelable(false).
						setNegativeButton(AppUtils.getResourceString(R.string.CANCEL_), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						})
						.setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
								// The first entry is passed on, and confirmPasswordReset compares
								// it with a second one before anything is sent.
								confirmPasswordReset(editText.getText().toString());
							}
						});
				editDialog.setView(editText);
				final AlertDialog theDialog = editDialog.create();
				theDialog.show();
				return true;
			}
			if (iItemId != R.id.menuLanguage)
			{
				return super.onOptionsItemSelected(item);
			}
			showLanguageDialog();
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return true;
	}

	/**
	 * Shows a server message whose first character is a mode and whose rest is the text: 0Hello
	 * opens an information dialog reading Hello. Any other mode is only logged. The message needs
	 * at least one character, because substring(0, 1) throws on an empty string.
	 */
	private void showMessage(String message)
	{
		DebugLog.logBreadcrumb("I=Message66Login->" + message);
		String mode = message.substring(0, 1);
		String theMessage = message.substring(1);
		if (mode.equals("0"))
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
			dlgAlert.setMessage(theMessage)
					.setCancelable(false)
					.setTitle(AppUtils.getResourceString(R.string.INFORMATION_))
					.setNegativeButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
			Dialog theDialog = dlgAlert.create();
			try
			{
				theDialog.show();
			}
			catch (Exception e)
			{
				// Ignore... "Unable to add window -- is your activity running"
			}
		}
	}

	/**
	 * Sends a prepared login URL and applies the reply. The availability checks run on the
	 * caller's thread and the request on a new thread; the reply is then parsed on the UI thread
	 * in two passes. The first pass gathers the odometer data and decides whether the entered
	 * odometer matches the server. The second pass runs only when it does and applies the status,
	 * driver and session tags. A confirmed login opens the session and finishes the activity;
	 * anything else ends in handleLoginFailure.
	 */
	private void performLogin(final String loginUrlV)
	{
		// Without network the attempt still proceeds when a local login is possible, because a
		// failed request then falls back to it.
		if (!deviceHelper.isNetworkAvailable() && !AppUtils.canLoginLocally())
		{
			AppUtils.showAlert("", AppUtils.getResourceString(R.string.SERVERNOTREACHABLE), MyApp.getCurrentActivity());
			dismissProgress();
			return;
		}
		boolean obdMandatory = AppUtils.isObdMandatory();
		DebugLog.logBreadcrumb("I=OBDMAndatory?->" + obdMandatory);
		// Login is OBD mandatory if the car is not virtual
		if (!AppUtils.getLoginString("SELECTEDCARISVIRTUAL").equals("Y") && obdMandatory && !AppUtils.isSocketConnected())
		{
			dismissProgress();
			showErrorToast(AppUtils.getResourceString(R.string.MUSTCONNECT2OBD));
			return;
		}
		Thread loginThread = new Thread()
		{
			@Override
			public void run()
			{
				// Holds the request URL until a reply has been read
				String readLine = loginUrlV.replaceAll(" ", "%20");
				// At most two connection attempts: each pass adds one, and on the third pass
				// readLine becomes null, which the check below treats as no reply.
				int retryCount = 0;
				while (true)
				{
					retryCount++;
					try
					{
						if (retryCount > 2)
						{
							readLine = null;
						}
						else
						{
							try
							{
								HttpURLConnection urlConnection = (HttpURLConnection) new URL(readLine).openConnection();
								urlConnection.setDoOutput(true);
								urlConnection.setRequestProperty("MAKEITSAFE", AppUtils.getSafetyToken());
								urlConnection.setConnectTimeout(10000);
								urlConnection.setReadTimeout(10000);
								urlConnection.setDoInput(true);
								urlConnection.setUseCaches(false);
								InputStream in;
								int response = urlConnection.getResponseCode();
								// Status 400 and above is read from the error stream, so the
								// server's error text is parsed like any other reply.
								if (response >= 400)
								{
									in = urlConnection.getErrorStream();
								}
								else
								{
									in = urlConnection.getInputStream();
								}
								BufferedInputStream input = new BufferedInputStream(in);
								readLine = readStream(input);
							}
							catch (Exception e)
							{
								Log.e("MTC", "error connection login");
								// A connection error retries with readLine still holding the URL,
								// because readStream never returned.
								continue;
							}
						}
						// Replies shorter than six characters count as no reply;
						// handleLoginFailure(null) may then sign in locally.
						if (readLine == null || readLine.equals("") || readLine.length() < 6)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									dismissProgress();
									handleLoginFailure(null);
									DebugLog.logBreadcrumb("A=Failed " + redactPasswords(loginUrlV));
								}
							});
							return;
						}
						// The logged URL has its passwords masked, and the reply is cut to its
						// first 200 characters.
						DebugLog.logBreadcrumb("A=OK " + redactPasswords(loginUrlV) + " GOT:" + readLine.substring(0, Math.min(200, readLine.length())));
						// Removing <br> first keeps the split on "<" from producing segments
						// tagged br.
						final String cleaned = readLine.replaceAll("<br>", "");
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String[] theInfo = cleaned.split("<");
								// Per-reply values are reset so nothing from an earlier attempt
								// carries into this one.
								extraData = "";
								extraText = "";
								odometerReading = "0";
								boolean mtcFound = false;
								// Stays 0 when tag 25 is absent or empty; 0 does not parse as a
								// date later, which turns the speed check off.
								String startTripTime = "0";

								// Read the odometer reading and other data
								for (int theCount = 0; theCount < theInfo.length; theCount++)
								{
									if (theInfo[theCount].length() < 2)
									{
										continue;
									}
									String theTag = theInfo[theCount].substring(0, 2);
									String theValue = theInfo[theCount].substring(2);
									if (theTag.equals("00")) break;
									if (theTag.equals("MM"))
									{
										if (theValue.equals("MTC")) mtcFound = true;
									}
									if (theTag.equals("30"))
									{
										odometerReading = theValue;
									}
									if (theTag.equals("31"))
									{
										extraData = theValue;
									}
									if (theTag.equals("32"))
									{
										AppUtils.setLoginString("SELECTEDCRA4REPORTHOME", theValue);
									}
									if (theTag.equals("25"))
									{
										// An empty tag 25 is treated as 0.
										startTripTime = (theValue.equals("") ? "0" : theValue);
									}
								}
								String errorText = null;
								boolean odometerOk = true;
								// The odometer check runs only when an odometer is required, the
								// reply carries MM MTC and the server sent a reading other than 0.
								// Example: server 12000 and entered 12080 do not match, so the
								// submit button appears. After loginauthdelta adds delta=80, 12000
								// plus 80 matches and the login goes through.
								if (AppUtils.isOdometerRequired() && mtcFound && !odometerReading.equals("0"))
								{
									// delta= appears in the URL only after loginauthdelta, which
									// also stored the distance in ITAXFREMDNUTZUNG; that distance
									// is added here.
									boolean tfmnutzung = loginUrl.contains("delta=");
									int oldOdometerReading = 0;
									try
									{
										oldOdometerReading = Integer.parseInt(odometerReading);
									}
									catch (Exception e)
									{
										// Do Nothing
									}
									if (tfmnutzung)
									{
										String newOdometer = prefs.getString("ITAXFREMDNUTZUNG", "0");
										try
										{
											oldOdometerReading += Integer.parseInt(newOdometer);
										}
										catch (Exception e)
										{
											// Do Nothing
										}
									}
									// Get the value in the ODO field
									String odoUserEntered = prefs.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");

									// The comparison is on text, so the sum 12080 matches an
									// entered 12080 but not 12080.0. Any mismatch skips the second
									// pass below.
									if (!(oldOdometerReading + "").equals(odoUserEntered))
									{
										errorText = AppUtils.getResourceString(R.string.INFORMATIONFROMFMS) + " " + odometerReading + " (" + odoUserEntered + "). ";
										errorText += AppUtils.getResourceString(R.string.EXPLAINKMDEVIATION);
										DebugLog.logBreadcrumb("I=" + errorText);
										int oldOdometer1 = 0;
										try
										{
											oldOdometer1 = Integer.parseInt(odoUserEntered);
										}
										catch (Exception e)
										{
											// Do Nothing
										}
										int oldOdometer2 = 0;
										try
										{
											oldOdometer2 = Integer.parseInt(odometerReading);
										}
										catch (Exception e)
										{
											// Do Nothing
										}
										// Positive when the entered reading is ahead of the
										// server: entered 12080 and server 12000 give 80. A value
										// that does not parse counts as 0.
										long kilometerDifference = oldOdometer1 - oldOdometer2;
										boolean shouldSubmit;
										// Only a forward difference can be submitted, and only
										// when it is plausible since the trip start: 80 over 2
										// hours is 40 per hour, below 150, so the button shows; 80
										// over 15 minutes is 320 per hour and hides it. Without a
										// start time the difference is accepted.
										if (kilometerDifference > 0)
										{
											// Check the kilometers compared with time
											long startTime = 0;
											try
											{
												// The start time is turned into seconds; a parse
												// failure leaves 0 and skips the speed check.
												startTime = compactDateFormat.parse(startTripTime).getTime() / 1000;
											}
											catch (Exception e)
											{
												// Do nothing
											}
											if (startTime != 0)
											{
												double hours = ((new Date()).getTime() / 1000 - startTime) / 3600.0D;
												// A zero interval is replaced by 0.01 hours so the
												// division stays finite; 80 then gives 8000 and the
												// button stays hidden.
												double kph = kilometerDifference / (hours == 0.0D ? 0.01D : hours);
												shouldSubmit = kph < 150.0D;
											}
											else
											{
												shouldSubmit = true;
											}
										}
										else
										{
											shouldSubmit = false;
										}
										MButton submitUnguideTripButton = (MButton) findViewById(R.id.button_unguidetriptransfer);
										if (submitUnguideTripButton != null)
										{
											submitUnguideTripButton.setText(AppUtils.getResourceString(R.string.SUBMIT_NOT_GUIDED_KMS));
											// The difference travels in the button's tag;
											// loginauthdelta reads it back when the button is
											// pressed.
											submitUnguideTripButton.setTag(Long.valueOf(kilometerDifference));
											submitUnguideTripButton.setEnabled(shouldSubmit);
											submitUnguideTripButton.setVisibility(shouldSubmit ? View.VISIBLE : View.GONE);
										}
										odometerOk = false;
									}
								}
								// These three are cleared for every reply and set again only by
								// tags V4 to V6, so a reply without them leaves V3 off.
								// commitCommands starts true, so the clearing is committed even
								// when the odometer check failed.
								prefsEditor.putBoolean("V3CDRIVEROK", false);
								prefsEditor.putString("V3URL", "");
								prefsEditor.putString("V3URLSERVICE", "");
								boolean mtcConfirmed = false;
								boolean startSession = false;
								boolean commitCommands = true;
								// Second pass. It is skipped entirely after an odometer mismatch,
								// which leaves mtcConfirmed false and sends the deviation text to
								// handleLoginFailure.
								if (odometerOk)
								{
									for (int theCount = 0; theCount < theInfo.length; theCount++)
									{
										if (theInfo[theCount].length() < 2)
										{
											continue;
										}
										String theTag = theInfo[theCount].substring(0, 2);
										String theValue = theInfo[theCount].substring(2);
										if (theTag.equals("00")) break;

										if (theTag.equals("MM"))
										{
											if (theValue.equals("MTC")) mtcConfirmed = true;
										}
										if (theTag.equals("V3"))
										{
											// Tag V3 carries JSON. Its message field is the user
											// profile, from which the session ids and most
											// settings below are taken.
											String userProfile = AppUtils.getJsonValue("message", theValue);
											prefsEditor.putString("V3CDRIVERDETAILS", theValue);
											prefsEditor.putString("User_Profile", userProfile);

											String key = AppUtils.getJsonValue(AppConstants.FIREBASE_CUSTOM_TOKEN_KEY, theValue);
											AppUtils.setLoginString(AppConstants.FIREBASE_CUSTOM_TOKEN_KEY, key);
											// The sign-in thread uses the custom token stored just
											// above, so the token is saved before the thread
											// starts.
											Thread thread = new Thread(new FirebaseTokenSignIn());
											thread.start();
											AppUtils.setLoginString("APP_SESSION_ID", AppUtils.getJsonValue("tSessionId", userProfile));
											AppUtils.setLoginString(AppUtils.deviceSessionKey, AppUtils.getJsonValue("tDeviceSessionId", userProfile));

											// The settings below are copied only when the status
											// flag in the JSON is on; otherwise an update notice
											// may be raised instead.
											if (AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, theValue))
											{
												AppUtils.setLoginString("FACEBOOK_APPID", AppUtils.getJsonValue("FACEBOOK_APP_ID", theValue));
												AppUtils.setLoginString("LINK_FORGET_PASS_PAGE_DRIVER", AppUtils.getJsonValue("LINK_FORGET_PASS_PAGE_DRIVER", userProfile));
												AppUtils.setLoginString("LINK_SIGN_UP_PAGE_DRIVER", AppUtils.getJsonValue("LINK_SIGN_UP_PAGE_DRIVER", userProfile));
												AppUtils.setLoginString("APP_GCM_SENDER_ID", AppUtils.getJsonValue("GOOGLE_SENDER_ID", userProfile));
												AppUtils.setLoginString("MOBILE_VERIFICATION_ENABLE", AppUtils.getJsonValue("MOBILE_VERIFICATION_ENABLE", userProfile));
												AppUtils.setLoginString("CURRENCYLIST", AppUtils.getJsonValue("LIST_CURRENCY", theValue));
												AppUtils.setLoginString("GOOGLE_MAP_LANG_CODE", AppUtils.getJsonValue("vGMapLangCode", AppUtils.getJsonValue("DefaultLanguageValues", theValue)));
												AppUtils.setLoginString("REFERRAL_SCHEME_ENABLE", AppUtils.getJsonValue("REFERRAL_SCHEME_ENABLE", userProfile));
												AppUtils.setLoginString("SITE_TYPE", AppUtils.getJsonValue("SITE_TYPE", userProfile));
												AppUtils.setLoginString("REFERRAL_SCHEME_ENABLE", AppUtils.getJsonValue("REFERRAL_SCHEME_ENABLE", userProfile));
												AppUtils.setLoginString(AppConstants.LANGUAGE_LABELS_KEY, AppUtils.getJsonValue("LanguageLabels", theValue));
												AppUtils.setLoginString(AppConstants.LIST_LANGUAGES_KEY, AppUtils.getJsonValue("LIST_LANGUAGES", theValue));
												AppUtils.setLoginString(AppConstants.LANGUAGE_TYPE_KEY, AppUtils.getJsonValue("eType", AppUtils.getJsonValue("DefaultLanguageValues", theValue)));
												AppUtils.setLoginString(AppConstants.LANGUAGE_CODE_KEY, AppUtils.getJsonValue("vCode", AppUtils.getJsonValue("DefaultLanguageValues", theValue)));
												AppUtils.setLoginString(AppConstants.LANGUAGE_TITLE_KEY, AppUtils.getJsonValue("vTitle", AppUtils.getJsonValue("DefaultLanguageValues", theValue)));

												// The currency name is filled only when none is
												// stored, so a value chosen earlier survives later
												// logins.
												if (AppUtils.getLoginString(AppConstants.CURRENCY_NAME_KEY).equalsIgnoreCase(""))
													AppUtils.setLoginString(AppConstants.CURRENCY_NAME_KEY, AppUtils.getJsonValue("vName", AppUtils.getJsonValue("DefaultCurrencyValues", theValue)));
												AppUtils.setLoginString(AppConstants.FACEBOOK_LOGIN_KEY, AppUtils.getJsonValue("FACEBOOK_LOGIN", theValue));
												AppUtils.setLoginString(AppConstants.GOOGLE_LOGIN_KEY, AppUtils.getJsonValue("GOOGLE_LOGIN", theValue));
												AppUtils.setLoginString(AppConstants.TWITTER_LOGIN_KEY, AppUtils.getJsonValue("TWITTER_LOGIN", theValue));

												AppUtils.setLoginString(AppConstants.DEFAULT_COUNTRY_KEY, AppUtils.getJsonValue("vDefaultCountry", userProfile));
												AppUtils.setLoginString(AppConstants.DEFAULT_COUNTRY_CODE_KEY, AppUtils.getJsonValue("vDefaultCountryCode", userProfile));
												AppUtils.setLoginString(AppConstants.DEFAULT_PHONE_CODE_KEY, AppUtils.getJsonValue("vDefaultPhoneCode", userProfile));
												AppUtils.applyLocale(MyApp.getAppContext());
												// Check maintenance
												if (AppUtils.getJsonValue("SERVER_MAINTENANCE_ENABLE", userProfile).equalsIgnoreCase("Yes"))
												{
													// Maintenance mode leaves the screen at once; the
													// rest of the reply, including the commit below, is
													// not processed.
													dismissProgress();
													new ActivityNavigator(MyApp.getAppContext()).startActivityNewTask(MaintenanceActivity.class);
													finish();
													return;
												}
											}
											else
												if (!AppUtils.getJsonValue("isAppUpdate", theValue).trim().equals("") && AppUtils.getJsonValue("isAppUpdate", theValue).equals("true"))
												{
													showUpdateNotice(AppUtils.translate("New update is available to download. Downloading the latest update, you will get latest features, improvements and bug fixes.", AppUtils.getJsonValue(AppConstants.RESPONSE_MESSAGE_KEY, theValue)));
												}
											commitCommands = true;
										}
										if (theTag.equals("V4"))
										{
											// V4 with value 1 turns V3 on for the driver; any
											// other value stores false.
											prefsEditor.putBoolean("V3CDRIVEROK", theValue.equals("1"));
											commitCommands = true;
										}
										if (theTag.equals("V5"))
										{
											prefsEditor.putString("V3URL", theValue);
											commitCommands = true;
										}
										if (theTag.equals("V6"))
										{
											prefsEditor.putString("V3URLSERVICE", theValue);
											commitCommands = true;
										}
										if (theTag.equals("65"))
										{
											errorText = theValue;
										}

										// Status tag. X, 1 and A are failures: each shows tag 65
										// if it came earlier in the reply, or a fixed message.
										// They return before the commit and the UI refresh at the
										// end of this runnable, so staged edits wait for a later
										// commit.
										if (theTag.equals("01"))
										{
											if (theValue.equals("X"))
											{
												dismissProgress();
												if (errorText != null)
												{
													showStatusText(errorText);
												}
												else
												{
													showStatusMessage(R.string.ERROR_001_LOGINNOTDONE, Color.RED);
												}
												return;
											}
											if (theValue.equals("1"))
											{
												dismissProgress();
												if (errorText != null)
												{
													showStatusText(errorText);
												}
												else
												{
													showStatusMessage(2132017316, Color.RED);
												}
												return;
											}
											if (theValue.equals("A"))
											{
												dismissProgress();
												if (errorText != null)
												{
													showStatusText(errorText);
												}
												else
												{
													showStatusMessage(2132017269, Color.RED);
												}
												return;
											}
											// Successful
											if (theValue.equals("0"))
											{
												// Status 0 means success. The state is saved here
												// and again after the loop, because tags that come
												// after 01, such as 04 or 23, are known only then.
												String msg = AppUtils.getResourceString(R.string.LOGIN_OK);
												AppUtils.isV3Enabled();
												showStatusText(msg);
												loggedIn = true;
												AppUtils.setLoginString("MITAXUSERLOGGEDIN", "Y");
												loginLocal = false;
												loginTime = loginTimestamp;
												paused = false;
												if (commitCommands)
												{
													prefsEditor.commit();
													commitCommands = false;
												}
												saveLoginState(false);
											}
										}
										if (theTag.equals("03"))
										{
											loginExpiry = theValue;
										}
										if (theTag.equals("02"))
										{
											databaseAreas = theValue;
											if (AppUtils.isPartnerApp())
											{
												databaseAreas = theValue;
											}
										}
										if (theTag.equals("12"))
										{
											database = theValue;
										}
										if (theTag.equals("04"))
										{
											loginId = theValue;
										}
										if (theTag.equals("05"))
										{
											driverName = theValue;
										}
										if (theTag.equals("06"))
										{
											driverEmail = theValue;
										}
										if (theTag.equals("07"))
										{
											// The chassis saved by startLogin as CHASSISATLOGIN is
											// linked to this car number, unless it is empty or the
											// unknown marker ?.
											carNumber = theValue;
											String theOldCarSerialNumber = prefs.getString("CHASSISATLOGIN", "");
											if (!theOldCarSerialNumber.equals("") && !theOldCarSerialNumber.equals("?"))
											{
												AppUtils.saveCarForChassis(theOldCarSerialNumber, theValue);
											}
										}
										if (theTag.equals("08"))
										{
											driverLicence = theValue;
										}
										if (theTag.equals("09"))
										{
											position = theValue;
										}
										if (theTag.equals("10"))
										{
											telephone = theValue;
										}
										if (theTag.equals("11"))
										{
											companyName = theValue;
										}
										if (theTag.equals("24"))
										{
											tachoValue = theValue;
										}
										// Tags 26 to 29, like 23, also go to the preferences, so
										// commitCommands is set to have them written after the
										// loop.
										if (theTag.equals("26"))
										{
											shiftNumber = theValue;
											prefsEditor.putString("LASTVALIDSHIFTNNUMBER", theValue);
											commitCommands = true;
										}
										if (theTag.equals("27"))
										{
											prefsEditor.putString("LOGINSHIFTLAST", theValue);
											commitCommands = true;
										}
										if (theTag.equals("28"))
										{
											prefsEditor.putString("LOGOUTSHIFTLAST", theValue);
											commitCommands = true;
										}
										if (theTag.equals("29"))
										{
											prefsEditor.putString("A1", theValue);
											commitCommands = true;
										}
										if (theTag.equals("21"))
										{
											loginCredentials1 = theValue;
										}
										if (theTag.equals("22"))
										{
											loginCredentials2 = theValue;
										}
										if (theTag.equals("23"))
										{
											// A session number makes startSession true;
											// beginSession runs only after the loop and only for a
											// confirmed reply.
											sessionNumber = theValue;
											prefsEditor.putString("LASTVALIDSESSIONNUMBER", theValue);
											startSession = true;
											commitCommands = true;
										}
										// Tag 66 is a user message with a leading mode character;
										// see showMessage.
										if (theTag.equals("66"))
										{
											showMessage(theValue);
										}
									}
								}
								if (commitCommands)
								{
									prefsEditor.commit();
								}
								DebugLog.logBreadcrumb("I=vDeviceToken->" + AppUtils.getLoginString("vDeviceToken"));
								// The idle and occupied odometer counters restart after every
								// reply, whether it succeeded or not.
								resetOdometer();
								// Without MM MTC in the second pass, including when that pass was
								// skipped, the attempt has failed; a null error text lets
								// handleLoginFailure try a local login.
								if (!mtcConfirmed)
								{
									handleLoginFailure(errorText);
								}
								else
								{
									// We do not need to keep this
									AppUtils.removeLoginString("REMOVEBLINK");
									// These counters are removed on every confirmed login, so none
									// carries over from a previous one.
									AppUtils.removeLoginString("NUMBEROFPREBOOKEDRIDES");
									AppUtils.removeLoginString("NUMBEROFPREBOOKEDRIDESURGENCY");
									AppUtils.removeLoginString("NUMBEROFPREBOOKEDRIDESOWN");
									AppUtils.removeLoginString("NUMBEROFPREBOOKEDRIDESOWNURGENCY");
									AppUtils.removeLoginString("NUMBEROFPREBOOKEDRIDESOWNCLOSEST");
									AppUtils.removeLoginString("NUMBEROFPREBOOKEDUNASSIGNEDRIDESOWNCLOSEST");
									AppUtils.setLoginString(AppConstants.LOGGED_IN_KEY, "true");

									AppUtils.setLoginString(AppConstants.OFFLINE_MODE_KEY, "N");
									AppUtils.setLoginString("OFFORONLINESTARTTIME", "" + new Date().getTime());
									// Only now does the typed name become the saved one;
									// handleLoginFailure compares the two to allow a later local
									// login.
									savedUserName = enteredUserName;
									if (startSession)
									{
										// The session starts after the loop so it sees the shift
										// number, the server odometer and the tag 31 data of this
										// same reply.
										beginSession(sessionNumber);
									}
									saveLoginState(false);
									try
									{
										AppUtils.checkFreeSubscription();
									}
									catch (Exception e)
									{
										FirebaseCrashlytics.getInstance().recordException(e);
									}
									if (errorText == null)
									{
										String msg = AppUtils.getResourceString(R.string.LOGIN_OK);
										showStatusWithColor(msg, Color.GREEN);
									}
									else
									{
										showStatusText(errorText);
									}
									if (loggedIn && position.equals("1"))
									{
										openFareEngine();
									}
								}
								refreshLoginUi();
								DebugLog.logBreadcrumb("I=CRASH?_1");
								// The refresh and the progress dismissal run for both outcomes;
								// everything below runs only after a confirmed login.
								dismissProgress();
								try
								{
									AppUtils.getActivity().saveState();
								}
								catch (Exception e)
								{
									// Do Nothing
								}
								if (mtcConfirmed)
								{
									try
									{
										// the meter's service runs the shift's trips and sends its position
										AppUtils.getActivity().startOnlineServices();
									}
									catch (Exception e)
									{
										// Do Nothing
									}
									if (AppUtils.getLoginString("TSEMANDATORY").equals("Y"))
									{
										// Do not wait for this to complete
										Thread tseThread = new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												String msg = AppUtils.getResourceString(R.string.TSECOMMUNICATION);
												String tseCarNumber = AppUtils.getCarNumber();
												try
												{
													String[] sessionTimes = AppUtils.currentSession.reserve14.split(";");
													String sessionTimeBegin = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[0]));
													String sessionTimeEnd = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[1]));
													String kmAtBeginFormatted = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[2]));
													String kmAtEndFormatted = AppUtils.odometerFormat.format(Double.parseDouble(sessionTimes[3]));
												}
												catch (Exception e)
												{
													// Session times are incomplete
													return;
												}
												Session tseSession = AppUtils.currentSession;
												double totalTSE14 = tseSession.rsdouble03 + tseSession.totalfare - tseSession.rsdouble07;
												String totalTSE14Formatted = AppUtils.moneyFormat.format(totalTSE14);
												SimpleDateFormat sdt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
												sdt.format(new Date());
												String loginDatabase = database;
											}
										});
										tseThread.start();
									}
									// The area check uses the last known location, or 0,0 when
									// there is none; failures are only logged.
									if (AppUtils.lastLocation != null)
									{
										try
										{
											DebugLog.logBreadcrumb("I=CRASH?_2");
											AppUtils.getActivity().checkPointInPolygon(AppUtils.lastLocation.getLatitude(), AppUtils.lastLocation.getLongitude(), true);
										}
										catch (Exception e1)
										{
											DebugLog.logBreadcrumb("I=CRASH?_3");
										}
									}
									else
									{
										DebugLog.logBreadcrumb("I=CRASH?_4");
										try
										{
											AppUtils.getActivity().checkPointInPolygon(0.0, 0.0, true);
										}
										catch (Exception e1)
										{
											// Do Nothing
										}
									}
									DebugLog.logBreadcrumb("I=CRASH?_5");
									// A confirmed login always closes this screen.
									finish();
								}
							}
						});
					}
					catch (Exception e)
					{
						// Only exceptions raised on this worker thread end up here; errors inside
						// the posted runnables happen later on the UI thread.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showStatusMessage(R.string.ERROR_000_CONNERROR, Color.RED);
							}
						});
					}
					// The loop repeats only through the continue above; every other path leaves
					// here.
					return;
				}
			}
		};
		loginThread.start();
	}

	/**
	 * Sends a request and uses its reply only for tag 66 messages, which are shown on the UI
	 * thread through showMessage; the password reset uses it. Up to two connection attempts are
	 * made, and a failure is only logged with passwords masked.
	 */
	private void sendAndDispatchRequest(final String sFunctionUrl)
	{
		Thread requestThread = new Thread()
		{
			@Override
			public void run()
			{
				String requestUrl = sFunctionUrl.replaceAll(" ", "%20");
				int retryCount = 0;
				while (true)
				{
					String readLine = null;
					try
					{
						URL url = new URL(requestUrl);
						// The first two passes connect; on the third, readLine stays null and the
						// failure is logged.
						if (++retryCount <= 2)
						{
							try
							{
								HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
								urlConnection.setDoOutput(true);
								urlConnection.setRequestProperty("MAKEITSAFE", AppUtils.getSafetyToken());
								urlConnection.setConnectTimeout(10000);
								urlConnection.setReadTimeout(10000);
								urlConnection.setDoInput(true);
								urlConnection.setUseCaches(false);
								InputStream in = urlConnection.getResponseCode() >= 400 ? urlConnection.getErrorStream()
										: urlConnection.getInputStream();
								BufferedInputStream input = new BufferedInputStream(in);
								readLine = readStream(input);
							}
							catch (Exception e)
							{
								// Retry the same request
								requestUrl = sFunctionUrl.replaceAll(" ", "%20");
								continue;
							}
						}
					}
					catch (Exception e)
					{
						// Invalid URL
					}
					if (readLine != null)
					{
						DebugLog.logBreadcrumb("A=" + redactPasswords(requestUrl) + " GOT:" + readLine.substring(0, Math.min(200, readLine.length())));
						String[] theInfo = readLine.split("<");
						for (int theCount = 0; theCount < theInfo.length; theCount++)
						{
							String theEntry = theInfo[theCount];
							if (theEntry.length() >= 2)
							{
								String theTag = theEntry.substring(0, 2);
								// An entry of exactly two characters gets an empty value.
								String theValue = theEntry.length() > 2 ? theEntry.substring(2) : "";
								if (theTag.equals("66"))
								{
									final String theMessage = theValue;
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											showMessage(theMessage);
										}
									});
								}
							}
						}
					}
					else
					{
						DebugLog.logBreadcrumb("A=" + redactPasswords(requestUrl) + " failed");
					}
					return;
				}
			}
		};
		requestThread.start();
	}

	/**
	 * Saves the car text so onCreate can refill the field while a shift is active.
	 */
	private void saveCarPlate()
	{
		AppUtils.setLoginString("SAVELOGINCARPLATE", carPlateField.getText().toString());
	}

	/**
	 * Shows the chassis number held by AppUtils in the PVIN field, with the result text in the
	 * hint. saveLoginState(true) writes only the status fields, so the new pvin reaches loginPVIN
	 * at the next full save. When OBD is mandatory and the chassis is still ?, the hint fades in
	 * and out every 500 ms until a later call clears it.
	 */
	private void updatePvinField(EditText edt4PVIN, String success, boolean showAnimation)
	{
		String chassis = pvin = AppUtils.getChassisNumber();
		saveLoginState(true);
		// Replace the string on the screen
		edt4PVIN.setText(chassis);
		edt4PVIN.invalidate();
		TextInputLayout pvinLayout = (TextInputLayout) findViewById(R.id.pvinLayout);
		pvinLayout.setHint(AppUtils.getPvinLabel("") + "\n(" + success + ")");
		pvinLayout.invalidate();
		if (AppUtils.isObdMandatory() && AppUtils.getChassisNumber().equals("?"))
		{
			// Fades from invisible to visible and reverses forever, so the field blinks until
			// clearAnimation runs.
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500L);
			anim.setStartOffset(20L);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);
			pvinLayout.startAnimation(anim);
		}
		else
		{
			pvinLayout.clearAnimation();
		}
	}

	/**
	 * Zeroes the counters that showOdometerDialog adds to the stored reading, so the next estimate
	 * starts from the entered value alone.
	 */
	private void resetOdometer()
	{
		AppUtils.prefsEditor.putBoolean("ODOMETERIDLE1", false);
		AppUtils.prefsEditor.commit();
		prefsEditor.putFloat("ODOMETERIDLE1", 0.0F);
		prefsEditor.putFloat("ODOMETEROCCUPIED1", 0.0F);
		prefsEditor.commit();
	}

	/**
	 * Stores the login fields. With keepCredentials true, only the pause and login flags, the two
	 * times and the session number are written, leaving the identity and credential keys as they
	 * were. false rewrites all of them and clears loginpasswordreadable. commit writes
	 * synchronously. During an active shift the driver details are also copied into the AppUtils
	 * preferences and passed to FareEngine.
	 */
	private void saveLoginState(boolean keepCredentials)
	{
		prefsEditor.putBoolean("logininPause", paused);
		if (!keepCredentials)
		{
			prefsEditor.putString("loginusername", savedUserName);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("loginpassword", passwordHash);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("loginpasswordreadable", "");
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logindatabase", database);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logindatabaseareas", databaseAreas);
		}
		prefsEditor.putBoolean("logindone", loggedIn);
		prefsEditor.putBoolean("loginlocal", loginLocal);
		if (!keepCredentials)
		{
			prefsEditor.putString("loginexpiry", loginExpiry);
		}
		prefsEditor.putLong("logintime", loginTime);
		prefsEditor.putLong("logouttime", logoutTime);
		if (!keepCredentials)
		{
			prefsEditor.putString("loginId", loginId);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logindriverName", driverName);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logindriverEmail", driverEmail);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("loginCarnumber", carNumber);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logindriverLicence", driverLicence);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("loginPosition", position);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("loginPVIN", pvin);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logintelephone", telephone);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logincompany", companyName);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("logintacho", tachoValue);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("loginCredentials1", loginCredentials1);
		}
		if (!keepCredentials)
		{
			prefsEditor.putString("loginCredentials2", loginCredentials2);
		}
		prefsEditor.putString("LOGINSESSIONNUMBER", sessionNumber);
		prefsEditor.commit();
		if (AppUtils.isShiftActive())
		{
			AppUtils.prefsEditor.putString("drivername", driverName);
			AppUtils.prefsEditor.putString("driveremail", driverEmail);
			AppUtils.prefsEditor.putString("carnumber", carNumber);
			AppUtils.prefsEditor.putString("licence", driverLicence);
			prefsEditor.putString("logintelephone", telephone);
			prefsEditor.putString("company", companyName);
			prefsEditor.putString("credentials1", loginCredentials1);
			prefsEditor.putString("credentials2", loginCredentials2);
			prefsEditor.commit();
			FareEngine.setDriverDetails(driverName, driverLicence, pvin, carNumber, null, passwordHash);
		}
	}

	private void onNoAction()
	{
	}

	/**
	 * Records the chosen pause type for display and appends it to the session's type list: OTH;
	 * followed by MOV gives OTH;MOV;. Without a session only the preference is written.
	 */
	private void onPauseStarted(String pauseType)
	{
		DebugLog.logBreadcrumb("I=PauseStarted->" + pauseType);
		prefsEditor.putString("CURRENTPAUSETYPE", pauseType);
		prefsEditor.commit();
		if (AppUtils.currentSession == null)
		{
			return;
		}
		Session session = AppUtils.currentSession;
		session.pausesTypes = session.pausesTypes + pauseType + ";";
	}

	/**
	 * Replaces the last type in the session's list: OTH;MOV; changed to DRV becomes OTH;DRV;. An
	 * empty list splits into one empty entry and so becomes DRV;. Unlike onPauseStarted, this
	 * saves the session at once.
	 */
	private void onPauseChanged(String pauseType)
	{
		DebugLog.logBreadcrumb("I=PauseChanged->" + pauseType);
		prefsEditor.putString("CURRENTPAUSETYPE", pauseType);
		prefsEditor.commit();
		Session session = AppUtils.currentSession;
		if (session == null)
		{
			return;
		}
		String[] pauseTypes = session.pausesTypes.split(";");
		String updatedTypes = "";
		for (int pos = 0; pos < pauseTypes.length; pos++)
		{
			// The last entry is replaced by the new type
			updatedTypes = (pos + 1 < pauseTypes.length ? updatedTypes + pauseTypes[pos] : updatedTypes + pauseType) + ";";
		}
		Session currentSession = AppUtils.currentSession;
		currentSession.pausesTypes = updatedTypes;
		DebugLog.saveSession(currentSession);
	}

	/**
	 * Opens the car picker over cars. Each row shows make, title and plate, plus the OBD value and
	 * a Virtual line when present, and carries iDriverVehicleId. The adapter gets selectedCarId to
	 * mark the current choice. With no cars a snackbar appears instead.
	 */
	private void showCarSelection()
	{
		if (cars.length() == 0)
		{
			showSnackbar(findViewById(R.id.imgLogoSponsor), AppUtils.getResourceString(2132017394), "...", true);
			return;
		}
		try
		{
			snackbar.dismiss();
		}
		catch (Exception e)
		{
			// Ignore
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
		View carView = ((LayoutInflater) MyApp.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131624095, null);
		TextView titleView = (MTextView) carView.findViewById(2131427417);
		MTextView subtitleView = (MTextView) carView.findViewById(2131428758);
		View hintView = (MTextView) carView.findViewById(2131427537);
		RecyclerView carList = (RecyclerView) carView.findViewById(2131430604);
		carList.addItemDecoration(new DividerItemDecoration(carList.getContext(), 1));
		builder.setView(carView);
		titleView.setText(AppUtils.getResourceString(2132018812));
		hintView.setVisibility(View.GONE);
		ArrayList<HashMap<String, String>> carEntries = new ArrayList<>();
		for (int pos = 0; pos < cars.length(); pos++)
		{
			JSONObject carInfo = AppUtils.getJsonObject(cars, pos);
			String vOBD = AppUtils.getJsonValue("vOBD", carInfo.toString());
			boolean isVirtual = AppUtils.getJsonValue("vVirtualCar", carInfo.toString()).equals("Y");
			String obdText = "";
			String virtualText = isVirtual ? "\nVirtual" : "";
			HashMap<String, String> carEntry = new HashMap<>();
			StringBuilder carText = new StringBuilder().append(AppUtils.getJsonValue("vMake", carInfo.toString())).append(" ")
					.append(AppUtils.getJsonValue("vTitle", carInfo.toString())).append(" ")
					.append(AppUtils.getJsonValue("vLicencePlate", carInfo.toString()));
			if (!vOBD.isEmpty())
			{
				obdText = "\n(" + vOBD + ")";
			}
			carEntry.put("car", carText.append(obdText).append(virtualText).toString());
			carEntry.put("iDriverVehicleId", AppUtils.getJsonValue("iDriverVehicleId", carInfo.toString()));
			carEntries.add(carEntry);
		}
		CarListAdapter adapter = new CarListAdapter(MyApp.getCurrentActivity(), carEntries, selectedCarId);
		carList.setAdapter(adapter);
		adapter.setCarSelectionListener(this);
		carDialog = builder.create();
		if (AppUtils.isDialogStylingEnabled())
		{
			AppUtils.styleAppCompatDialogButtons(carDialog);
		}
		carDialog.show();
		carDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(2131099807));
		carDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(2131099845));
		// Cancelling only hides the keyboard; the current selection stays.
		carDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				AppUtils.hideKeyboard(MyApp.getCurrentActivity());
			}
		});
	}

	/**
	 * Lets the user pick the app language, but only while STOPPED is true, its default, and no
	 * shift is active. The LinkedHashMap keeps the buttons in the listed order. A different choice
	 * is stored, FareEngine.locale is cleared and the activity recreated, so onCreate derives the
	 * locale again.
	 */
	private void showLanguageDialog()
	{
		if (!AppUtils.prefs.getBoolean("STOPPED", true))
		{
			showSnackbar(findViewById(R.id.imgLogoSponsor), AppUtils.getResourceString(2132018170), "...", true);
			return;
		}
		if (AppUtils.isShiftActive())
		{
			showSnackbar(findViewById(R.id.imgLogoSponsor), AppUtils.getResourceString(2132018086), "...", true);
			return;
		}
		LinkedHashMap<String, String> languages = new LinkedHashMap<>();
		languages.put("English", "en");
		languages.put("Deutsch", "de");
		languages.put("Fran\u00e7ais", "fr");
		languages.put("Espa\u00f1ol", "es");
		languages.put("Portugu\u00e9s", "pt");
		languages.put("Italiano", "it");
		languages.put("Polski", "pl");
		if (AppUtils.supportsFinnish())
		{
			languages.put("Suomi", "fi");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(AppUtils.createLabelView(AppUtils.getResourceString(2132018814)));
		builder.setCancelable(true);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		for (final Map.Entry<String, String> language : languages.entrySet())
		{
			Button button = new Button(this);
			button.setTextColor(Color.BLACK);
			button.setText(language.getKey() + " (" + language.getValue() + ")");
			button.setBackgroundColor(Color.WHITE);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AlertDialog dialog = languageDialog;
					if (dialog != null)
					{
						dialog.dismiss();
						languageDialog = null;
					}
					String value = language.getValue();
					if (!value.equals(AppUtils.getLoginString("LANGUAGECHOSENBYUSER")))
					{
						AppUtils.setLoginString("LANGUAGEWASCHANGED", "Y");
						AppUtils.setLoginString("LANGUAGECHOSENBYUSER", value);
						FareEngine.locale = null;
						AppUtils.getResourceString(2132017846);
						recreate();
					}
				}
			});
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -1);
			params.setMargins(0, 0, 0, 5);
			layout.addView(button, params);
		}
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		builder.setView(scrollView);
		(languageDialog = builder.create()).show();
	}

	/**
	 * Debounces typing in the user and database fields. Each change starts a thread that snapshots
	 * both values, waits 3 seconds and fetches cars only if nothing changed meanwhile. Typing a
	 * then b quickly leaves only the thread that saw ab firing. Always returns true.
	 */
	private boolean scheduleCredentialCheck()
	{
		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						EditText theUser = (EditText) findViewById(R.id.edtUserName);
						String sUser = theUser.getText().toString();
						EditText theDatabase = (EditText) findViewById(R.id.edtDatabase);
						String sDatabase = theDatabase.getText().toString();
						try
						{
							Thread.sleep(3000L);
						}
						catch (InterruptedException e)
						{
							// Ignore
						}
						// If after 3 seconds they are still the same, then check the credentials
						String sUser2 = theUser.getText().toString();
						String sDatabase2 = theDatabase.getText().toString();
						if (sUser2.equals(sUser) && sDatabase2.equals(sDatabase))
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									fetchCarsForLogin(false);
								}
							});
						}
					}
				}).start();
			}
		};
		new Thread(r).start();
		return true;
	}

	/**
	 * Checks user and database and loads the user's cars. The database must parse as a number of
	 * at least 100, no shift may be active and both fields must be filled; otherwise the car field
	 * is dimmed to 0.3 and false returned, as for database 42 or abc. A repeat with the same
	 * number and user, or a call with justcheck, returns true without a request. Otherwise the
	 * selection is reset, the list requested on a worker thread and processed on the UI thread.
	 */
	private boolean fetchCarsForLogin(boolean justcheck)
	{
		Snackbar currentSnackbar = snackbar;
		if (currentSnackbar != null)
		{
			currentSnackbar.dismiss();
		}
		final String suserName = ((EditText) findViewById(R.id.edtUserName)).getText().toString();
		final String sDatabase = ((EditText) findViewById(R.id.edtDatabase)).getText().toString();
		int dbOk = 0;
		try
		{
			dbOk = Integer.parseInt(sDatabase);
		}
		catch (Exception e)
		{
			// Not a number
		}
		if (dbOk != 0 && dbOk >= 100 && !AppUtils.isShiftActive() && !suserName.isEmpty() && !sDatabase.isEmpty())
		{
			carPlateLayout.setAlpha(1.0f);
			carPlateField.setAlpha(1.0f);
			try
			{
				// Check if the value has already been retrieved
				if (dbOk == databaseCode && suserName.equals(lastUser))
				{
					return true;
				}
				if (justcheck)
				{
					return true;
				}
				// A separate progress dialog from progressDialog; only the fetch result dismisses
				// it.
				final ProgressDialog loadCarProgressDialog = new ProgressDialog(MyApp.getCurrentActivity());
				loadCarProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadCarProgressDialog.setMessage(AppUtils.getResourceString(R.string.LOAD_CAR));
				loadCarProgressDialog.setIndeterminate(true);
				loadCarProgressDialog.setCancelable(true);
				loadCarProgressDialog.show();

				// The cache key is set before the request, so a failed request is not repeated
				// until the inputs change or detectVin sets databaseCode to -1.
				databaseCode = dbOk;
				lastUser = suserName;
				selectedCarId = "";
				selectedCarVirtual = "N";
				AppUtils.setLoginString("SELECTEDCRA4LOGIN", "");
				AppUtils.setLoginString("SELECTEDCARISVIRTUAL", selectedCarVirtual);
				AppUtils.setLoginString("CALIBRATIONGPS", "");
				AppUtils.setLoginString("CALIBRATIONOBD", "");
				// ? marks a list being loaded; it is replaced by the selected car, or by --- when
				// no car is left.
				carPlateField.setText("?");
				saveCarPlate();
				cars = new JSONArray();
				final String theServer = AppUtils.getServerUrl();
				String theAddress = "cars6loginA41.php?user=" + encodeParam(suserName);
				theAddress += "&db=" + sDatabase;
				final String fullUrl = theServer + theAddress;
				final Thread carThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// AppUtils.httpGet runs on this worker thread; its result is handled on
						// the UI thread.
						final String carResponse = AppUtils.httpGet(fullUrl);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Activity activity = Login.this;
								// The progress dialog is dismissed only while the activity is
								// alive, since dismissing on a destroyed window throws.
								if (activity != null && !activity.isFinishing() && !Login.this.isDestroyed())
								{
									loadCarProgressDialog.dismiss();
								}
								// A null or empty reply, or one with the status flag off, shows
								// the car-permission snackbar.
								if (carResponse != null && !carResponse.equals(""))
								{
									// The odometer prompt, TSE and car-required settings arrive
									// with the list and are stored before the list itself is
									// checked.
									if (AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, carResponse))
									{
										AppUtils.setLoginString("ASKFORODOMETER", AppUtils.getJsonValue("odometer", carResponse));
										AppUtils.setLoginString("TSEMANDATORY", AppUtils.getJsonValue("tse", carResponse));
										requiresCar = AppUtils.isJsonFlagOn(AppConstants.CAR_REQUIRED_KEY, carResponse);
										cars = AppUtils.getJsonArray(AppConstants.RESPONSE_MESSAGE_KEY, carResponse);
										if (cars != null)
										{
											String obdMandatory = AppUtils.getJsonValue("obdmandatory", carResponse);
											FareEngine.settings.put("obdmandatory", obdMandatory);
											// If OBD is mandatory then filter out the non-virtual cars
											boolean theOBDMandatory = obdMandatory.equals("Y") && !AppUtils.isObdDevice();
											if (theOBDMandatory)
											{
												boolean virtualFound = false;
												for (int pos = 0; pos < cars.length(); pos++)
												{
													if (AppUtils.getJsonValue("vVirtualCar", AppUtils.getJsonObject(cars, pos).toString())
															.equals("Y"))
													{
														virtualFound = true;
														break;
													}
												}
												if (virtualFound)
												{
													// Delete non-virtual cars
													for (int pos = cars.length() - 1; pos >= 0; pos--)
													{
														if (!AppUtils.getJsonValue("vVirtualCar",
																AppUtils.getJsonObject(cars, pos).toString()).equals("Y"))
														{
															cars.remove(pos);
														}
													}
												}
												else
												{
													// There is no virtual car assigned
													AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
													// The dialog cannot be cancelled and OK finishes the
													// activity; returning here leaves the car keys
													// cleared as set above.
													builder.setMessage(AppUtils.getResourceString(R.string.ERROR_OBDMANDATORY));
													builder.setCustomTitle(AppUtils.createLabelView(AppUtils.getResourceString(R.string.ERROR_NO_VIRT_CAR_ASSIGNED_CALL_US)));
													builder.setCancelable(false);
													builder.setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															finish();
														}
													});
													builder.create().show();
													return;
												}
											}
											// Check if the OBD interface already should be assigned
											String mySerialNumber = AppUtils.getObdSerial();
											// On an OBD device with a registered serial, the car
											// whose vOBD equals that serial is selected
											// automatically. If its vOBDSerialNumber differs from
											// the stored OBDSERIALNUMBER, a message is shown and
											// the list emptied.
											int selectedCarPos = -1;
											if (AppUtils.isObdDevice() && AppUtils.isObdSerialRegistered(mySerialNumber))
											{
												for (int pos = 0; pos < cars.length(); pos++)
												{
													JSONObject carInfo = AppUtils.getJsonObject(cars, pos);
													String vOBD = AppUtils.getJsonValue("vOBD", carInfo.toString());
													if (vOBD != null && vOBD.equals(mySerialNumber))
													{
														String theSerialNumber = AppUtils.getJsonValue("vOBDSerialNumber", carInfo.toString());
														if (!theSerialNumber.equals(""))
														{
															String presetSerialNumber = AppUtils.getLoginString("OBDSERIALNUMBER");
															if (!theSerialNumber.equals(presetSerialNumber))
															{
																showMessage("0" + AppUtils.getResourceString(R.string.WRONGSERIALNUMBER) + presetSerialNumber + " <> " + theSerialNumber);
																cars = new JSONArray();
																break;
															}
														}
														try
														{
															// If the mark cannot be put, the search goes on with
															// the remaining cars.
															carInfo.put("selected", "Y");
															selectedCarPos = pos;
															break;
														}
														catch (JSONException e)
														{
															// Keep searching
														}
													}
												}
												// Delete other virtual cars
												if (selectedCarPos >= 0)
												{
													// Other virtual cars are dropped, so the
													// automatically selected one is the only virtual
													// entry.
													for (int pos = cars.length() - 1; pos >= 0; pos--)
													{
														if (pos != selectedCarPos && AppUtils.getJsonValue("vVirtualCar",
																AppUtils.getJsonObject(cars, pos).toString()).equals("Y"))
														{
															cars.remove(pos);
														}
													}
												}
											}
											try
											{
												// The public-taxi entry, id 0 and marked selected,
												// is appended only when no car is required, none was
												// selected automatically and OBD is not mandatory.
												if (!requiresCar && selectedCarPos < 0 && !theOBDMandatory)
												{
													// Add the public taxi
													JSONObject record = new JSONObject();
													record.put("vMake", AppUtils.getResourceString(R.string.PUBLIC_TAXI));
													record.put("vTitle", "");
													record.put("vLicencePlate", "");
													record.put("iDriverVehicleId", 0);
													record.put("selected", "Y");
													cars.put(record);
												}
											}
											catch (JSONException e)
											{
												// IGNORE THIS
											}
											// The first entry marked selected wins. Server entries
											// come first, so one of them marked selected takes
											// precedence over the appended public taxi.
											for (int pos = 0; pos < cars.length(); pos++)
											{
												JSONObject car = AppUtils.getJsonObject(cars, pos);
												if (AppUtils.getJsonValue("selected", car.toString()).equals("Y"))
												{
													selectedCarId = AppUtils.getJsonValue("iDriverVehicleId", car.toString());
													selectedCarVirtual = AppUtils.getJsonValue("vVirtualCar", car.toString());
													String calibrationGps = AppUtils.getJsonValue("vCalibrationGPS", car.toString());
													String calibrationObd = AppUtils.getJsonValue("vCalibrationOBD", car.toString());
													AppUtils.setLoginString("CALIBRATIONGPS", calibrationGps);
													AppUtils.setLoginString("CALIBRATIONOBD", calibrationObd);
													String carDetails = AppUtils.getJsonValue("vMake", car.toString()) + " "
															+ AppUtils.getJsonValue("vTitle", car.toString()) + " "
															+ AppUtils.getJsonValue("vLicencePlate", car.toString());
													carPlateField.setText(carDetails);
													saveCarPlate();
													break;
												}
											}
										}
										else
										{
											cars = new JSONArray();
											showSnackbar(findViewById(R.id.imgLogoSponsor),
													AppUtils.getResourceString(R.string.NEEDPERMISSIONCAR), "...", true);
										}
										// Written even when nothing was selected, so an earlier
										// choice does not linger.
										AppUtils.setLoginString("SELECTEDCARISVIRTUAL", selectedCarVirtual);
										AppUtils.setLoginString("SELECTEDCRA4LOGIN", selectedCarId);
									}
									else
									{
										showSnackbar(findViewById(R.id.imgLogoSponsor),
												AppUtils.getResourceString(R.string.NEEDPERMISSIONCAR), "...", true);
									}
								}
								else
								{
									showSnackbar(findViewById(R.id.imgLogoSponsor),
											AppUtils.getResourceString(R.string.NEEDPERMISSIONCAR), "...", true);
								}
								// If there is no car, then just use the default settings.
								if (cars.length() == 0)
								{
									// --- marks that no car is available; the calibrations fall
									// back to empty.
									carPlateField.setText("---");
									AppUtils.setLoginString("CALIBRATIONGPS", "");
									AppUtils.setLoginString("CALIBRATIONOBD", "");
									saveCarPlate();
								}
							}
						});
					}
				});
				carThread.start();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		// Reached when the input is not valid for a fetch; the dimmed field signals that no car
		// can be chosen yet.
		carPlateLayout.setAlpha(0.3f);
		carPlateField.setAlpha(0.3f);
		return false;
	}

	private void openFareEngine()
	{
		if (AppUtils.isShiftActive() && AppUtils.isFareEngineConnected())
		{
			DeviceStateHelper fareEngineState = FareEngine.fareFormatter;
		}
	}

	/**
	 * Inflates the custom toast layout and sets its text and colours. textColor is a colour
	 * resource id and backgroundColor a colour value, both as decimal strings. A value that fails
	 * to parse or resolve leaves that colour as it was.
	 */
	private View buildToastView(String message, String textColor, String backgroundColor)
	{
		View toastView = ((LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(2131624057, (ViewGroup) findViewById(2131428008));
		if (message != "")
		{
			((TextView) toastView.findViewById(2131428010)).setText(message);
		}
		if (textColor != null)
		{
			try
			{
				TextView toastText = (TextView) toastView.findViewById(2131428010);
				int colorId = Integer.parseInt(textColor);
				toastText.setTextColor(ResourcesCompat.getColor(getResources(), colorId, null));
			}
			catch (Exception e)
			{
				// Ignore
			}
		}
		if (backgroundColor != null)
		{
			try
			{
				((TextView) toastView.findViewById(2131428010)).setBackgroundColor(Integer.parseInt(backgroundColor));
			}
			catch (Exception e)
			{
				// Ignore
			}
		}
		return toastView;
	}

	/**
	 * Sends the logout request, a POST that carries the closing session as JSON when
	 * AppUtils.shouldSendSession allows it. Up to two connection attempts are made. A usable reply
	 * goes to processSessionReply. Without one, when local login is allowed, the shift is closed
	 * on the device and a yellow status shown. A malformed URL ends with the connection error.
	 */
	private void sendLogoutRequest(final String theLogoutUrl)
	{
		if (!deviceHelper.isNetworkAvailable() && !AppUtils.canLoginLocally())
		{
			AppUtils.showAlert("", AppUtils.getResourceString(R.string.SERVERNOTREACHABLE), MyApp.getCurrentActivity());
			dismissProgress();
			return;
		}
		Thread logoutThread = new Thread()
		{
			@Override
			public void run()
			{
				// Holds the request URL until a reply has been read
				String readLine = theLogoutUrl.replaceAll(" ", "%20");
				int retryCount = 0;
				while (true)
				{
					URL url;
					try
					{
						// A malformed URL leaves the loop at once and shows the connection error
						// below.
						url = new URL(readLine);
					}
					catch (Exception e)
					{
						break;
					}
					if (++retryCount > 2)
					{
						readLine = null;
					}
					else
					{
						try
						{
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setDoOutput(true);
							urlConnection.setRequestProperty("MAKEITSAFE", AppUtils.getSafetyToken());
							urlConnection.setRequestProperty("Content-Type", "application/json");
							urlConnection.setRequestMethod("POST");
							urlConnection.setConnectTimeout(10000);
							urlConnection.setReadTimeout(10000);
							urlConnection.setDoInput(true);
							urlConnection.setUseCaches(false);
							// Without a current session no JSON is written, but the POST is still
							// sent.
							if (AppUtils.shouldSendSession())
							{
								// The body must be written before getResponseCode is called,
								// because reading the response ends the request.
								OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
								Session session = AppUtils.currentSession;
								if (session != null)
								{
									JSONObject sessionData = new JSONObject();
									sessionData.put("reserve04", session.reserve04);
									sessionData.put("reserve05", session.reserve05);
									sessionData.put("reserve07", session.reserve07);
									// The car text is URL-encoded inside the JSON value.
									sessionData.put("car", URLEncoder.encode(session.reserve08, "UTF-8"));
									sessionData.put("rsdouble01", session.rsdouble01);
									sessionData.put("rsdouble02", session.rsdouble02);
									sessionData.put("rsdouble06", session.rsdouble06);
									sessionData.put("rsdouble07", session.rsdouble07);
									sessionData.put("sessionnumber", session.sessionnumber);
									sessionData.put("odoatstart", session.odoatstart);
									sessionData.put("odoatend", session.odoatend);
									sessionData.put("sessionstart", session.sessionstart);
									sessionData.put("sessionend", session.sessionend);
									sessionData.put("pauses", session.pauses);
									sessionData.put("pausesTypes", session.pausesTypes);
									sessionData.put("totalfare", session.totalfare);
									sessionData.put("totaldist", session.totaldist);
									sessionData.put("totaltip", session.totaltip);
									sessionData.put("totaltrips", session.totaltrips);
									sessionData.put("totaltime", session.totaltime);
									sessionData.put("totaldistcancelled", session.totaldistcancelled);
									sessionData.put("totaltripscancelled", session.totaltripscancelled);
									sessionData.put("totaltimecancelled", session.totaltimecancelled);
									sessionData.put("totaldistidle", session.totaldistidle);
									sessionData.put("totaltripsidle", session.totaltripsidle);
									sessionData.put("totaltimeidle", session.totaltimeidle);
									sessionData.put("totaldistactivepause", session.totaldistactivepause);
									sessionData.put("totaltripsactivepause", session.totaltripsactivepause);
									sessionData.put("totaltimeactivepause", session.totaltimeactivepause);
									sessionData.put("logoutpreviousshift", session.reserve06);
									sessionData.put("tachofromserver", session.reserve10);
									sessionData.put("company", session.reserve11);
									sessionData.put("drivername", session.reserve12);
									sessionData.put("variousstuff", session.reserve14);
									// Payments are flattened into key-value pairs that each end in
									// a semicolon, such as CASH-12.5;CARD-8;, in the map's
									// iteration order.
									Iterator<Map.Entry<String, String>> iterator = session.payments.entrySet().iterator();
									String payments = "";
									while (iterator.hasNext())
									{
										Map.Entry<String, String> entry = iterator.next();
										payments = payments + entry.getKey() + "-" + entry.getValue() + ";";
									}
									sessionData.put("payments", payments);
									sessionData.put("expenses", session.reserve13);
									writer.write(sessionData.toString());
								}
								else
								{
									DebugLog.logBreadcrumb("I=cant add session2");
								}
								writer.flush();
								writer.close();
							}
							InputStream in = urlConnection.getResponseCode() >= 400 ? urlConnection.getErrorStream()
									: urlConnection.getInputStream();
							BufferedInputStream input = new BufferedInputStream(in);
							readLine = readStream(input);
						}
						catch (Exception e)
						{
							// A failure while connecting, writing or reading retries with readLine
							// still holding the URL.
							continue;
						}
					}
					try
					{
						DebugLog.logBreadcrumb("I=Logout->" + readLine);
						// && binds tighter than ||, so the reply is passed on when it has six or
						// more characters, or whenever local login is not allowed.
						if (readLine != null && !readLine.equals("") && readLine.length() >= 6 || !AppUtils.canLoginLocally())
						{
							DebugLog.logBreadcrumb("A=" + theLogoutUrl + " GOT:" + readLine.substring(0, Math.min(200, readLine.length())));
							final String theReply = readLine;
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									processSessionReply(theReply);
								}
							});
							return;
						}
						// Offline logout: the session is closed on the device only, and the stored
						// TSE requirement is removed.
						DebugLog.logBreadcrumb("A=" + theLogoutUrl + " failed");
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if (!AppUtils.currentSession.sessionnumber.equals(""))
									{
										if (paused)
										{
											AppUtils.resumeSession(AppUtils.currentSession);
											paused = false;
										}
										try
										{
											new GoogleCalendarSync().closeShift(AppUtils.currentSession);
										}
										catch (Exception e)
										{
											// Calendar event does not exist.
										}
										DebugLog.saveSession(AppUtils.currentSession);
									}
								}
								catch (Exception e)
								{
									DebugLog.logBreadcrumb("I=sessionupdatefailed");
								}
								performLogout();
								AppUtils.removeLoginString("TSEMANDATORY");
								refreshLoginUi();
								showStatusMessage(2132017897, Color.YELLOW);
							}
						});
						return;
					}
					catch (Exception e)
					{
						// Falls through to the connection error
					}
					break;
				}
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showStatusMessage(R.string.ERROR_000_CONNERROR, Color.RED);
					}
				});
			}
		};
		logoutThread.start();
	}

	static boolean isLocalSession()
	{
		return localSession;
	}

	/**
	 * Opens an online session; handleLoginFailure calls addSession directly with local set to
	 * true.
	 */
	private void beginSession(String theSessionNumber)
	{
		addSession(theSessionNumber, false);
	}

	/**
	 * Creates a session from the odometer entered for the current car, the shift number, the last
	 * logout shift, the stored delta distance, the car, company and driver texts, and the server
	 * odometer and tag 31 data of the last reply. If DebugLog.loadSessions returns null, nothing
	 * is created.
	 */
	private void addSession(String theSessionNumber, boolean local)
	{
		ArrayList<Session> sessions = DebugLog.loadSessions();
		if (sessions != null)
		{
			Session session = new Session();
			session.odoatstart = prefs.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
			session.sessionnumber = theSessionNumber;
			session.sessionstart = new Date().getTime();
			session.local = local;
			session.pauses = "";
			session.pausesTypes = "";
			session.reserve04 = AppUtils.getCarId();
			session.reserve05 = shiftNumber;
			session.reserve06 = prefs.getString("LOGOUTSHIFTLAST", "0");
			session.reserve07 = prefs.getString("ITAXFREMDNUTZUNG", "0");
			session.reserve08 = AltaVoActivity.getCarNumber("Y").toString();
			session.reserve10 = odometerReading;
			session.reserve14 = extraData;
			session.reserve11 = AltaVoActivity.getCompanyInfo(true).toString();
			session.reserve12 = AltaVoActivity.getDriverInfo(true, false).toString();
			localSession = local;
			// Inserted at the front, so index 0 holds the newest session, which onResume loads.
			sessions.add(0, session);
			DebugLog.logBreadcrumb("A=LoginSessionAdded->" + theSessionNumber);
			DebugLog.saveSessions(sessions);
			new GoogleCalendarSync().openShift(AppUtils.currentSession);
		}
	}

	/**
	 * Shown when a password reset is requested while the user name contains no @.
	 */
	private void showInfoDialog()
	{
		TextView theTitle = AppUtils.createLabelView(AppUtils.getResourceString(2132019681));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(AppUtils.getResourceString(2132018076)).setCancelable(false).setCustomTitle(theTitle).setNegativeButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Asks for the odometer before a login or a logout. During a shift the proposal is the stored
	 * reading plus the occupied and idle counters divided by 1000: 12000 with counters 35000 and
	 * 5000 gives 12040. Confirming checks the entry against that estimate when the odometer check
	 * is on, records a positive difference as an idle trip, stores the entry and calls startLogin.
	 */
	private void showOdometerDialog()
	{
		View dialogView = LayoutInflater.from(this).inflate(2131624012, null);
		String storedOdometer = prefs.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
		DebugLog.logBreadcrumb("I=ODOMETER->" + storedOdometer);
		double odometerValue = 0.0;
		// If the stored reading does not parse, the counters are not added either and the estimate
		// stays 0.
		try
		{
			odometerValue = Double.parseDouble(storedOdometer);
			float occupied = prefs.getFloat("ODOMETEROCCUPIED1", 0.0F);
			DebugLog.logBreadcrumb("I=ODOMETEROCCUPIED->" + occupied);
			odometerValue += (double) (occupied / 1000.0F);
			float idle = prefs.getFloat("ODOMETERIDLE1", 0.0F);
			DebugLog.logBreadcrumb("I=ODOMETERIDLE->" + idle);
			odometerValue += (double) (idle / 1000.0F);
		}
		catch (Exception e)
		{
			// Ignore
		}
		final double calculatedOdometer = odometerValue;
		final EditText odometerInput = (EditText) dialogView.findViewById(2131427560);
		odometerInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Whole numbers without grouping: 12040.6 shows as 12041, and 12345 stays 12345 rather
		// than 12,345.
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(0);
		format.setMinimumFractionDigits(0);
		format.setDecimalSeparatorAlwaysShown(false);
		format.setGroupingUsed(false);
		// The entry is keyed by car id during a shift and by chassis otherwise, the same keys that
		// startLogin reads for logout and login.
		final String odometerKey = AppUtils.isShiftActive() ? AppUtils.getCarId() : AppUtils.getChassisNumber();
		String enteredOdometer = prefs.getString("ENTERODOMETER_" + odometerKey, "");
		odometerInput.setText(enteredOdometer);
		DebugLog.logBreadcrumb("I=ODOMETERIDLE2->" + enteredOdometer);
		if (AppUtils.isShiftActive())
		{
			DebugLog.logBreadcrumb("I=ODOMETERIDLE3->" + format.format(calculatedOdometer));
			odometerInput.setText(format.format(calculatedOdometer));
		}
		odometerInput.setSelection(odometerInput.length());
		TextView theTitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.TITLELOGIN));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogView.findViewById(2131427558));
		((TextView) dialogView.findViewById(2131427559)).setText(AppUtils.getResourceString(2132017572));
		builder.setCustomTitle(theTitle);
		String explanation = AppUtils.getResourceString(2132017570);
		odometerHint = "";
		// The hint appears only during a shift with a nonzero estimate.
		if (AppUtils.isShiftActive() && calculatedOdometer != 0.0)
		{
			odometerHint = AppUtils.getResourceString(2132017571) + " " + format.format(calculatedOdometer);
			explanation = explanation + odometerHint;
		}
		((TextView) dialogView.findViewById(2131427561)).setText(explanation);
		builder.setCancelable(false);
		builder.setNeutralButton(AppUtils.getResourceString(R.string.CANCEL_), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(odometerInput.getWindowToken(), 0);
			}
		});
		builder.setPositiveButton(AppUtils.getResourceString(2132017463), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String inputText = odometerInput.getText().toString();
				String noExpertText = "";
				// Apostrophes are removed, so 12'040 becomes 12040; an empty entry counts as 0.
				String newOdometer = (inputText == null ? "0" : inputText).replaceAll("'", "").replaceAll("\\'", "");
				if (newOdometer.equals(""))
				{
					newOdometer = "0";
				}
				if (AppUtils.isShiftActive() && AppUtils.isOdometerCheckEnabled())
				{
					int tolerance = AppUtils.getOdometerTolerance();
					// A forced login uses tolerance 0, which below accepts any deviation when the
					// shift has distance.
					if (forcedLogin)
					{
						tolerance = 0;
					}
					double enteredValue = 0.0;
					try
					{
						enteredValue = Double.parseDouble(newOdometer);
					}
					catch (Exception e)
					{
						// Ignore
					}
					double deviation = enteredValue - calculatedOdometer;
					deviationCheck:
					{
						// A deviation within 1 either way is accepted. Beyond that it is taken as
						// a percentage of the shift's total distance: with tolerance 5 and a 200
						// distance, a deviation of 10 is 5 percent and is rejected, while 8 is 4
						// percent and passes. Without a current session the entry is accepted.
						if (deviation < -1.0 || deviation > 1.0)
						{
							Session session = AppUtils.currentSession;
							if (session != null)
							{
								double shiftDistance = session.totaldist + session.totaldistactivepause
										+ session.totaldistcancelled + session.totaldistidle;
								if (shiftDistance != 0.0)
								{
									double percentage = Math.abs(deviation) / shiftDistance * 100.0;
									if (tolerance == 0 || !(percentage >= tolerance))
									{
										break deviationCheck;
									}
								}
								else if (tolerance == 0)
								{
									// With no shift distance and tolerance 0, the entry is
									// accepted after a warning, unless the login is forced or the
									// user asked not to see the warning again.
									if (!forcedLogin && !AppUtils.getLoginString("PERCENTAGEWARNINGATENDOFTRIP").equals("Y"))
									{
										String warning = AppUtils.getResourceString(2132018413);
										TextView warningTitle = AppUtils.createLabelView(AppUtils.getResourceString(2132017786));
										AlertDialog.Builder warningBuilder = new AlertDialog.Builder(MyApp.getCurrentActivity());
										warningBuilder.setCustomTitle(warningTitle);
										warningBuilder.setMessage(warning);
										warningBuilder.setCancelable(true);
										warningBuilder.setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface warningDialog, int button)
											{
												warningDialog.dismiss();
											}
										});
										warningBuilder.setNegativeButton(AppUtils.getResourceString(2132017554), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface warningDialog, int button)
											{
												AppUtils.setLoginString("PERCENTAGEWARNINGATENDOFTRIP", "Y");
												warningDialog.dismiss();
											}
										});
										warningBuilder.show();
									}
									break deviationCheck;
								}
								// Reached when the percentage reaches the tolerance, or when the
								// shift has no distance and the tolerance is nonzero. Nothing is
								// stored and no login starts.
								String expertText = AppUtils.isExpertMode() ? " " + AppUtils.getResourceString(2132018128) : noExpertText;
								String toleranceMessage = AppUtils.getResourceString(2132018127) + " " + tolerance + "%." + expertText;
								showStatusWithColor(toleranceMessage, Color.RED);
								DebugLog.logBreadcrumb(toleranceMessage);
								return;
							}
						}
					}
					DebugLog.logBreadcrumb("A=Adjusting KM at logout->" + deviation);
					String idleType;
					// The type follows the sign, but only a positive deviation is recorded below;
					// a negative one only stores the new entry.
					if (deviation < 0.0)
					{
						idleType = "OTH";
					}
					else
					{
						idleType = "MOV";
					}
					if (deviation > 0.0)
					{
						Session session = AppUtils.currentSession;
						if (session != null)
						{
							// The deviation is booked as one idle trip lasting one second;
							// reserve09 gets entries such as MOV;10.0-1000;.
							session.totaldistidle += deviation;
							session.totaltimeidle += 1000L;
							session.totaltripsidle += 1.0;
							Session currentSession = AppUtils.currentSession;
							currentSession.reserve09 = currentSession.reserve09 + idleType + ";" + deviation + "-1000;";
							DebugLog.saveSession(AppUtils.currentSession);
							Map<String, String> tripData = new HashMap<>();
							// These synthetic trips carry a leading minus: a stored reference of
							// 17 gives -17, and the default gives -1.
							String tripNumber = "-" + AppUtils.prefs.getString("LASTTRIPREFERENCE", "1");
							tripData.put("version", "1.1.4.28");
							tripData.put("tripnumber", "" + tripNumber);
							if (AppUtils.isShiftActive() && AppUtils.currentSession != null)
							{
								tripData.put("shifttripnumberidle", "" + AppUtils.currentSession.totaltripsidle);
							}
							Date date = new Date();
							// The synthetic trip spans the last second before now.
							tripData.put("started", dateTimeFormat.format(Long.valueOf(date.getTime() - 1000L)));
							tripData.put("shift", AppUtils.currentSession.sessionnumber);
							boolean local = isLocalSession();
							String noObd = "N";
							tripData.put("local", local ? "Y" : "N");
							tripData.put("ended", dateTimeFormat.format(Long.valueOf(date.getTime())));
							String distance = new DecimalFormat("0.00").format(deviation);
							tripData.put("distance", distance);
							tripData.put("idletype", idleType + "-" + distance + ";");
							tripData.put("userid", AppUtils.getLoginId());
							tripData.put("userloggedin", AppUtils.getLoggedInUser());
							String storedValue = prefs.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
							String formattedOdometer = "";
							try
							{
								formattedOdometer = AppUtils.odometerFormat.format(Double.parseDouble(storedValue));
							}
							catch (Exception e)
							{
								// Ignore
							}
							tripData.put("odometer", formattedOdometer);
							tripData.put("odometercalculated", "" + AppUtils.odometerFormat.format(calculatedOdometer + deviation));
							tripData.put("kmmiles",
									AppUtils.prefs.getString("KMMIL", "K").equals("K") ? AppUtils.getResourceString(2132017845)
											: AppUtils.getResourceString(2132017954));
							tripData.put("vehicleid", AppUtils.isSocketConnected() ? AppUtils.prefs.getString("OBDVIN", "") : "");
							File storageDir = AppUtils.getStorageDir();
							try
							{
								new File(storageDir + "/" + AppUtils.historyFolder).mkdirs();
								// History files are named Hist_ plus the current millisecond count
								// plus C.xml, inside the history folder, which is created if
								// needed.
								String tripPath = storageDir + "/" + AppUtils.historyFolder + "/Hist_" + new Date().getTime() + "C.xml";
								tripData.put("path", tripPath);
								File tripFile = new File(tripPath);
								DebugLog.logBreadcrumb("A=Login FileCreate->" + tripPath);
								AppUtils.writeXmlFile(tripData, tripFile, false);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							try
							{
								new GoogleCalendarSync().addTrip(tripData, new Date(date.getTime() - 1000L), new Date(date.getTime()), 0);
							}
							catch (Exception e)
							{
								DebugLog.logBreadcrumb("I=GoogCal_idlcrashed");
							}
							// The report is sent only when an end-of-trip URL is configured.
							String reportUrl = AppUtils.prefs.getString("URLENDOFTRIP", null);
							if (reportUrl != null && reportUrl.length() != 0)
							{
								String encodedDriverName;
								try
								{
									encodedDriverName = URLEncoder.encode(AppUtils.prefs.getString("drivername", ""), "UTF-8");
								}
								catch (UnsupportedEncodingException e)
								{
									return;
								}
								String startedText = dateTimeFormat.format(date);
								String params = "&tripnumber=" + tripNumber;
								params = params + "&AR=0&AS=0&tariffend=" + AppUtils.getResourceString(2132017851);
								params = params + "&shift=" + AppUtils.currentSession.sessionnumber;
								params = params + "&local=" + (isLocalSession() ? "Y" : "N") + "&logindb=" + AppUtils.getLoginDatabase();
								params = params + "&loginuser=" + AppUtils.getLoggedInUser();
								params = params + "&loginudid=" + AppUtils.prefs.getString("UDIDLOGIN", "");
								params = params + "&loginid=" + AppUtils.getLoginId();
								params = params + "&latstart=0&lonstart=0&started=" + startedText + "&pass=";
								params = params + "&companyname=" + AppUtils.prefs.getString("taxicompanyname", "")
										+ "&companytel=" + AppUtils.prefs.getString("taxicompanytel", "") + "&drivername=" + encodedDriverName
										+ "&licence=" + AppUtils.prefs.getString("licence", "") + "&carnumber="
										+ AppUtils.prefs.getString("carnumber", "") + "&driversemail="
										+ AppUtils.prefs.getString("driveremail", "");
								params = params + "&from=";
								params = params + "&version=1.1.4.28&U=" + AppUtils.prefs.getString("UDIDLOGIN", "")
										+ "&ostreet=&ocity=&ostate=&ozip=&screenshot=N";
								Date now = new Date();
								AppUtils.tripDateFormat.format(now);
								AppUtils.sendReport(new StringBuilder().append(reportUrl).append("?code=2&idle=Y&idletype=").append(idleType)
												.append("&distance=").append(distance).append("&latend=0&lonend=0").append(params)
												.append("&tariffend=").append(AppUtils.getResourceString(2132017851)).append("&odometer=")
												.append(calculatedOdometer + deviation).append("&ended=")
												.append(dateTimeFormat.format(Long.valueOf(date.getTime())))
												.append("&to=&payment=&obd=").append(AppUtils.isSocketConnected() ? "Y" : noObd).append("&obdvin=")
												.append(AppUtils.getChassisNumber()).append("&dstreet=&dcity=&dstate=&dzip=&note=").toString(),
										"reportcompany");
							}
						}
					}
					// Stored even when the deviation was negative or no idle trip was written.
					prefsEditor.putString("ENTERODOMETER_" + odometerKey, newOdometer);
					prefsEditor.commit();
				}
				else
				{
					// Outside an active shift or without the check, the entry is stored as typed
					// and also as the float ODOATSTARTOFTRIP; an entry that does not parse stores
					// 0 there.
					prefsEditor.putString("ENTERODOMETER_" + odometerKey, newOdometer);
					prefsEditor.commit();
					float odometerAtStart = 0.0F;
					try
					{
						odometerAtStart = Float.parseFloat(newOdometer);
					}
					catch (Exception e)
					{
						// Ignore
					}
					AppUtils.prefsEditor.putFloat("ODOATSTARTOFTRIP", odometerAtStart);
					AppUtils.prefsEditor.commit();
				}
				DebugLog.logBreadcrumb("U=enterodomoter->" + newOdometer + " " + loggedIn);
				prefsEditor.commit();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(odometerInput.getWindowToken(), 0);
				// startLogin decides between login and logout from loggedIn.
				startLogin();
			}
		});
		(odometerDialog = builder.create()).show();
		AppUtils.registerDialog(odometerDialog);
		TextView odometerMessage = (TextView) odometerDialog.findViewById(android.R.id.message);
		// Tapping the message replaces it with the hint text alone.
		if (odometerMessage != null) odometerMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				odometerDialog.setMessage(odometerHint);
			}
		});
	}

	private void showPauseDialog(String currentType)
	{
		showPauseTypeDialog(currentType, false);
	}

	/**
	 * Lists the configured pause types as buttons, the current one in green. With changeOnly a tap
	 * only relabels the running pause; otherwise it starts a pause, toggles the pause state and
	 * adds a calendar pause. When another screen opened this one, it finishes after any choice or
	 * a cancel.
	 */
	private void showPauseTypeDialog(String currentType, final boolean changeOnly)
	{
		Map pauseTypes = AppUtils.getPauseTypes();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(AppUtils.createLabelView(AppUtils.getResourceString(2132018259)));
		builder.setCancelable(true);
		builder.setNegativeButton(AppUtils.getResourceString(R.string.CANCEL_), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (fromOtherActivity)
				{
					finish();
				}
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		for (final Map.Entry pauseType : (Set<Map.Entry>) pauseTypes.entrySet())
		{
			Button button = new Button(this);
			button.setTextColor(Color.BLACK);
			button.setText((String) pauseType.getKey() + ": " + (String) pauseType.getValue());
			button.setBackgroundColor(Color.WHITE);
			if (((String) pauseType.getKey()).equals(currentType))
			{
				button.setBackgroundColor(Color.GREEN);
			}
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// menuDialog is this dialog, assigned when it is shown below.
					menuDialog.dismiss();
					if (changeOnly)
					{
						onPauseChanged((String) pauseType.getKey());
						if (fromOtherActivity)
						{
							finish();
						}
						return;
					}
					onPauseStarted((String) pauseType.getKey());
					togglePause(v, (String) pauseType.getKey());
					new GoogleCalendarSync().addPause(AppUtils.currentSession);
					if (fromOtherActivity)
					{
						finish();
					}
				}
			});
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -1);
			params.setMargins(0, 0, 0, 5);
			layout.addView(button, params);
		}
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		builder.setView(scrollView);
		(menuDialog = builder.create()).show();
		AppUtils.registerDialog(menuDialog);
	}

	/**
	 * Sends the reset through sendAndDispatchRequest, so only tag 66 messages of the reply are
	 * shown. The user is savedUserName, the name of the last confirmed login, not the field
	 * checked in handleMenuItem.
	 */
	private void requestPasswordReset(final String newPassword, String theMode)
	{
		final String pwdHash = AppUtils.hashPassword(newPassword);
		sendAndDispatchRequest(AppUtils.getServerUrl() + AppUtils.getLoginScript() + "A41.php?user=" + encodeParam(savedUserName) + "&mode=" + theMode + "&pwdreset=Y&pwdv3c=" + encodeParam(newPassword)
				+ "&pwd=" + pwdHash + "&pwdclean=" + encodeParam(newPassword) + "&logindb=" + database);
	}

	/**
	 * Posts to the UI thread, so worker threads may call it.
	 */
	private void showToast(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		});
	}

	private void showErrorToast(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				buildToastView(message, "-1", "-65536");
				Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Dismissing a dialog whose window is gone throws; the finishing check and the catch cover
	 * both cases.
	 */
	private void dismissProgress()
	{
		try
		{
			if (!isFinishing())
			{
				Dialog dialog = progressDialog;
				if (dialog != null)
				{
					dialog.dismiss();
				}
			}
		}
		catch (Exception e)
		{
			// Ignore
		}
	}

	private boolean isVinLocked(EditText edt4PVIN)
	{
		return false;
	}

	/**
	 * Reads the vehicle's chassis number over the OBD Bluetooth socket, only outside a shift and
	 * only on OBD-mandatory setups or OBD devices; the commands run on the calling thread. An
	 * empty or failed read leaves ? and opens a dialog whose positive button tries again. The
	 * result goes through AppUtils.setChassisNumber into the PVIN field. After a good read, the
	 * car cache is reset and the list fetched again, because the OBD serial can select a car
	 * automatically.
	 */
	private void detectVin(final EditText edt4PVIN)
	{
		if (AppUtils.isShiftActive())
		{
			return;
		}
		if (AppUtils.isObdMandatory() || AppUtils.isObdDevice())
		{
			String vin = "?";
			boolean vinRead = true;
			try
			{
				ObdSetup.initialize();
				// The initialisation command goes out before the VIN request on the same socket
				// streams.
				AppUtils.obdInitCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
				AppUtils.obdVinCommand.run(AppUtils.bluetoothSocket.getInputStream(), AppUtils.bluetoothSocket.getOutputStream());
				vin = AppUtils.parseVin(AppUtils.obdVinCommand.getResult());
				DebugLog.logBreadcrumb("I=OBDVIN_again->" + vin);
				if (vin.isEmpty())
				{
					// An empty VIN is sent down the same path as a read error.
					throw new ArithmeticException("/ by zero");
				}
				showToast("CHASSIS:" + vin);
			}
			catch (Exception e)
			{
				DebugLog.logBreadcrumb("I=OBDVIN_again crashed->" + e.getLocalizedMessage());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(AppUtils.getResourceString(2132017410));
				builder.setCustomTitle(AppUtils.createLabelView(AppUtils.getResourceString(R.string.ERROR_NO_VIRT_CAR_ASSIGNED_CALL_US)));
				builder.setCancelable(true);
				builder.setNegativeButton("\u274c", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.setPositiveButton(AppUtils.getResourceString(2132019561), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						detectVin(edt4PVIN);
					}
				});
				builder.create().show();
				vinRead = false;
			}
			// setChassisNumber returns the text that updatePvinField shows in the hint.
			String result = AppUtils.setChassisNumber(vin);
			if (!isVinLocked(edt4PVIN))
			{
				updatePvinField(edt4PVIN, result, false);
			}
			else
			{
				updatePvinField(edt4PVIN, AppUtils.getResourceString(R.string.SENDINGLOGIN), false);
			}
			if (vinRead)
			{
				databaseCode = -1;
				fetchCarsForLogin(false);
			}
		}
	}

	private String getSavedCarPlate()
	{
		return AppUtils.getLoginString("SAVELOGINCARPLATE");
	}

	/**
	 * Asks for the new password a second time. Only when both entries match is the reset sent,
	 * with mode M; a mismatch shows a message and nothing is sent.
	 */
	private void confirmPasswordReset(final String newPassword)
	{
		final EditText editText = new EditText(MyApp.getAppContext());
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		editText.setInputType(AppUtils.adjustInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
		AlertDialog.Builder editDialog = new AlertDialog.Builder(context);
		editDialog.setMessage(AppUtils.getResourceString(2132018247)).setCancelable(false).setNegativeButton(AppUtils.getResourceString(R.string.CANCEL_), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (!editText.getText().toString().equals(newPassword))
				{
					// Both entries must match
					AlertDialog.Builder mismatchDialog = new AlertDialog.Builder(context);
					mismatchDialog.setMessage(AppUtils.getResourceString(2132018586));
					mismatchDialog.setTitle(AppUtils.getResourceString(2132017267));
					mismatchDialog.setCancelable(false);
					mismatchDialog.setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface mismatch, int button)
						{
						}
					});
					mismatchDialog.show();
					return;
				}
				requestPasswordReset(newPassword, "M");
			}
		});
		editDialog.setView(editText);
		editDialog.create().show();
	}

	/**
	 * Extra counters sent only in Halle mode; with nothing stored the result is
	 * &halletotkm=0&hallebesetzt=0&halletours=0&halleeinnahmen=0.
	 */
	private String getHalleParams()
	{
		if (!AppUtils.isHalleMode())
		{
			return "";
		}
		String params = "&halletotkm=" + prefs.getString("HALLETOTKM_", "0");
		params = params + "&hallebesetzt=" + prefs.getString("HALLEBESETZT_", "0");
		params = params + "&halletours=" + prefs.getString("HALLETOUR_", "0");
		return params + "&halleeinnahmen=" + prefs.getString("HALLEEINNAHMEN_", "0");
	}

	/**
	 * Logs out or in depending on loggedIn. A logout ends the current session with the entered
	 * odometer and sends the logout URL with closeFlag. A login reads the fields, checks the car
	 * and database requirements, builds the login URL and runs performLogin on a new thread behind
	 * a progress dialog.
	 */
	private void startLogin()
	{
		if (loggedIn)
		{
			try
			{
				String odometer = prefs.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
				Session session = AppUtils.currentSession;
				// sessionend is set only once, so a repeated logout keeps the first end time.
				session.odoatend = odometer;
				if (session.sessionend == 0L)
				{
					session.sessionend = new Date().getTime();
				}
				if (paused)
				{
					AppUtils.resumeSession(AppUtils.currentSession);
					paused = false;
				}
				DebugLog.saveSession(AppUtils.currentSession);
			}
			catch (Exception e)
			{
				// A missing session is reported, and the logout still goes ahead.
				FirebaseCrashlytics.getInstance().recordException(new Throwable("Session does not exist!"));
			}
			showStatusText("");
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(AppUtils.getResourceString(R.string.SENDINGLOGIN));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			Date date = new Date();
			String theTime = compactDateFormat.format(date);
			String odometer = prefs.getString("ENTERODOMETER_" + AppUtils.getCarId(), "0");
			String selectedCar = AppUtils.getLoginString("SELECTEDCRA4LOGIN");
			// With no car, or the public taxi with id 0, the mil parameter is sent empty.
			if (selectedCar.equals("") || selectedCar.equals("0"))
			{
				odometer = "";
			}
			String chassis = AppUtils.getCarId();
			String theServer = AppUtils.getServerUrl();
			// The logout script name ends in A41, like the login and car scripts.
			String theScript = AppUtils.getLogoutScript() + "A41";
			String language = AppUtils.getLoginString("LANGUAGECHOSENBYUSER");
			if (language.equals(""))
			{
				language = AppUtils.getResourceString(2132017846);
			}
			// The server expects fn for French; every other code is sent unchanged.
			String serverLanguage = language.equals("fr") ? "fn" : language;
			sendLogoutRequest(new StringBuilder().append(theServer).append(theScript).append(".php?UDID=").append(AppUtils.getDeviceId())
					.append("&close=").append(closeFlag).append("&loginid=").append(loginId).append("&lang=").append(serverLanguage)
					.append("&user=").append(encodeParam(savedUserName)).append("&db=").append(database).append("&pvin=").append(AppUtils.isTestMode() ? pvin : chassis)
					.append("&chassis=").append(chassis).append("&mil=").append(odometer).append("&time=").append(theTime)
					.append(getHalleParams()).toString());
			return;
		}
		// A required car must be chosen before a login.
		if (requiresCar && selectedCarId.equals(""))
		{
			showStatusWithColor(AppUtils.getResourceString(2132019599), Color.RED);
			return;
		}
		EditText edtDatabase = (EditText) findViewById(R.id.edtDatabase);
		edtDatabase.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		database = edtDatabase.getText().toString();
		// The hash is computed from the field at this moment and kept for the local-login check in
		// handleLoginFailure.
		passwordHash = AppUtils.hashPassword(password = passwordLayout.getEditText().getText().toString());
		EditText edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtUserName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		enteredUserName = edtUserName.getText().toString();
		EditText edtPvin = (EditText) findViewById(R.id.pvintext);
		edtPvin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		pvin = edtPvin.getText().toString();
		// Seconds; copied into loginTime once the reply reports success.
		loginTimestamp = Calendar.getInstance().getTimeInMillis() / 1000L;
		Date date = new Date();
		String theTime = compactDateFormat.format(date);
		if (!AppUtils.isDatabaseOptional())
		{
			String theDatabase = database;
			// Unless the database is optional, an empty value or 0 stops the login with a yellow
			// message.
			if (theDatabase == null || theDatabase.equals("") || database.equals("0"))
			{
				showStatusMessage(2132019702, Color.YELLOW);
				return;
			}
		}
		// The login reads the odometer stored under the chassis key, which is the key
		// showOdometerDialog writes outside a shift.
		String odometer = prefs.getString("ENTERODOMETER_" + AppUtils.getChassisNumber(), "0");
		String selectedCar = AppUtils.getLoginString("SELECTEDCRA4LOGIN");
		if (selectedCar.equals("") || selectedCar.equals("0"))
		{
			odometer = "";
		}
		if (!AppUtils.isOdometerRequired())
		{
			odometer = "";
		}
		String chassis = AppUtils.getChassisNumber();
		// Saved so that tag 07 of the reply can link this chassis to the returned car number.
		prefsEditor.putString("CHASSISATLOGIN", chassis);
		prefsEditor.commit();
		DebugLog.logBreadcrumb("I=ChassisAtLogin->" + chassis);
		String deviceToken = AppUtils.getLoginString("vDeviceToken");
		String language = AppUtils.getLoginString("LANGUAGECHOSENBYUSER");
		if (language.equals(""))
		{
			language = AppUtils.getResourceString(2132017846);
		}
		String serverLanguage = language.equals("fr") ? "fn" : language;
		// Parameters include the password hash and the encoded clear text, the chassis and
		// odometer, and selectedcar; performLogin turns spaces into %20.
		final String theLoginUrl = AppUtils.getServerUrl() + AppUtils.getLoginScript() + "A41.php?UDID=" + AppUtils.getDeviceId() + "&user=" + encodeParam(enteredUserName) + "&garage=" + AppUtils.getGarage()
				+ "&GeneralDeviceType=Android&flavor=" + AppUtils.getFlavor() + "&loginid=" + loginId + "&vDeviceToken=" + deviceToken + "&pwd="
				+ passwordHash + "&pwdclean=" + encodeParam(password) + "&db=" + database + "&time=" + theTime + "&lang=" + serverLanguage + "&pvin=" + pvin + "&chassis=" + chassis
				+ "&mil=" + odometer + "&phone=&exp=" + FareEngine.expiry + "&v3cmandatory=" + AppUtils.getV3Mandatory() + "&selectedcar="
				+ selectedCarId + getHalleParams();
		showStatusText("");
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(AppUtils.getResourceString(R.string.SENDINGLOGIN));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The delta from an earlier loginauthdelta is reset, so a new attempt starts from the
		// plain server reading.
		prefsEditor.putString("ITAXFREMDNUTZUNG", "0");
		prefsEditor.commit();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// loginUrl is set on the worker thread just before performLogin, and
				// loginauthdelta reuses it later.
				performLogin(loginUrl = theLoginUrl);
			}
		}).start();
	}

	/**
	 * Handles a failed login. A server error text is shown and nothing more happens. Without one,
	 * a local login is allowed when an earlier online login exists, local login is permitted and
	 * the typed user equals the saved one; the stored hash must then match the typed password. A
	 * local login opens a local session numbered from the last valid session, so 350 with a
	 * counter of 2 gives 350-3, and offers to leave the screen.
	 */
	private void handleLoginFailure(String errorText)
	{
		try
		{
			if (!isFinishing())
			{
				Dialog dialog = progressDialog;
				if (dialog != null)
				{
					dialog.dismiss();
				}
			}
		}
		catch (Exception e)
		{
			// Ignore
		}
		if (errorText != null)
		{
			showStatusText(errorText);
			return;
		}
		// Fall back to a local login with the last known credentials
		if (loginTime != 0L && AppUtils.canLoginLocally() && !enteredUserName.equals("") && savedUserName.equals(enteredUserName))
		{
			// A wrong password shows a dialog and stops; no local login happens.
			if (!prefs.getString("loginpassword", null).equals(AppUtils.hashPassword(password)))
			{
				TextView theTitle = AppUtils.createLabelView(AppUtils.getResourceString(2132019681));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(AppUtils.getResourceString(2132019703)).setCustomTitle(theTitle).setCancelable(false)
						.setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
				builder.create().show();
				return;
			}
			loggedIn = true;
			loginLocal = true;
			paused = false;
			resetOdometer();
			String lastSession = prefs.getString("LASTVALIDSESSIONNUMBER", "0");
			// The local-login counter keeps growing across logins, so each local session number is
			// distinct.
			int localLoginCount = prefs.getInt("LASTLOCALLOGIN", 0) + 1;
			prefsEditor.putInt("LASTLOCALLOGIN", localLoginCount);
			prefsEditor.commit();
			String localSessionNumber = sessionNumber = lastSession + "-" + localLoginCount;
			// keepCredentials true leaves the stored identity as the last online login wrote it.
			saveLoginState(true);
			addSession(localSessionNumber, true);
			if (loggedIn && position.equals("1"))
			{
				openFareEngine();
			}
			refreshLoginUi();
			if (loggedIn && position.equals("1"))
			{
				openFareEngine();
			}
			// The status line and the dialog carry the same local-login message; the dialog's
			// positive button leaves the screen.
			showStatusMessage(2132017886, Color.YELLOW);
			TextView theTitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.INFORMATION_));
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(AppUtils.getResourceString(2132017886)).setCustomTitle(theTitle).setCancelable(false).setPositiveButton(AppUtils.getResourceString(2132017684), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			builder.setNeutralButton(AppUtils.getResourceString(R.string.CANCEL_), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			builder.create().show();
		}
		else
		{
			// No local login is possible, so a red status message ends the attempt.
			showStatusMessage(2132017885, Color.RED);
		}
	}

	/**
	 * Tells the V3 service about the logout, using the stored URL and profile parameters. A
	 * positive status clears the V3 session, an error status shows the server's message, and an
	 * empty reply shows a connection error.
	 */
	public void notifyServerLogout(Context context, String fromWhere)
	{
		String sUserProfile = AppUtils.getLoginString("User_Profile");
		String serverUrl = AppUtils.getLoginString("V3URL") + "/" + AppUtils.getLoginString("V3URLSERVICE");
		String ssUrl = "?type=callOnLogout&iMemberId=" + AppUtils.getMemberId(null);
		ssUrl += "&UserType=Driver";
		ssUrl += AppUtils.getProfileParams(sUserProfile);
		final String url = serverUrl + ssUrl;
		Thread loginThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String logoutResponse = AppUtils.httpGet(url);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (logoutResponse != null && !logoutResponse.equals(""))
						{
							if (AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, logoutResponse))
							{
								AppUtils.clearV3Session();
							}
							else
							{
								AppUtils.showAlert("", AppUtils.translate("", AppUtils.getJsonValue(AppConstants.RESPONSE_MESSAGE_KEY, logoutResponse)), Login.this);
							}
						}
						else
						{
							AppUtils.showConnectionError(Login.this);
						}
					}
				});
			}
		});
		loginThread.start();
	}

	/**
	 * Resets the screen to signed out. It tells the V3 service or clears the V3 session, empties
	 * the password field, stamps logoutTime in seconds and saves only the status fields. It then
	 * reads the chassis again and refreshes the car list; since it touches views, it needs the UI
	 * thread.
	 */
	public void performLogout()
	{
		if (AppUtils.isV3Enabled() && AppUtils.isV3Session())
		{
			notifyServerLogout(MyApp.getAppContext(), "MainAct");
		}
		else
		{
			AppUtils.clearV3Session();
		}
		loggedIn = false;
		AppUtils.setLoginString("MITAXUSERLOGGEDOUT", "Y");
		passwordLayout.getEditText().setText("");
		logoutTime = Calendar.getInstance().getTimeInMillis() / 1000L;
		onNoAction();
		saveLoginState(true);
		detectVin(pvinField);
		fetchCarsForLogin(false);
	}

	/**
	 * Starts or ends a pause. The time, the parsable lastIdleTripTime or else now, is appended to
	 * session.pauses, so the list alternates start;end;start;. A start is also kept as
	 * startedPauseTime; at an end, DebugLog.convertAcpPauses decides whether the last calendar
	 * pause is deleted or closed. Without a session only the flag, the save and the refresh
	 * happen.
	 */
	public void togglePause(View view, String theNewType)
	{
		// XOR with true flips the flag.
		paused ^= true;
		DebugLog.logBreadcrumb("U=Pausestatusisnow->" + paused + " " + prefs.getString("CURRENTPAUSETYPE", "?"));
		saveLoginState(true);
		refreshLoginUi();
		Session session = AppUtils.currentSession;
		if (session != null)
		{
			String thePauses = session.pauses;
			long theTime = new Date().getTime();
			String idleTripTime = lastIdleTripTime;
			if (idleTripTime != null && !idleTripTime.equals(""))
			{
				try
				{
					theTime = Long.parseLong(lastIdleTripTime);
				}
				catch (Exception e)
				{
					// Keep the current time
				}
			}
			thePauses = thePauses + theTime + ";";
			Session currentSession = AppUtils.currentSession;
			currentSession.pauses = thePauses;
			if (paused)
			{
				// Remember when pause started
				prefsEditor.putLong("startedPauseTime", theTime);
				prefsEditor.commit();
			}
			else
			{
				boolean convertPause2TSE14Calendar = DebugLog.convertAcpPauses(currentSession);
				final GoogleCalendarSync googleCalendarSync = new GoogleCalendarSync();
				if (convertPause2TSE14Calendar)
				{
					googleCalendarSync.deleteLastPause();
				}
				else
				{
					googleCalendarSync.closeLastPause();
				}
			}
			DebugLog.saveSession(AppUtils.currentSession);
		}
	}

	/**
	 * Posts to the UI thread and shows the pause state and the sign-in text. While signed in, the
	 * name, database and password fields are disabled; in Halle mode the pause text is hidden.
	 */
	public void refreshLoginUi()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView pauseText = (TextView) findViewById(R.id.txtPause);
				if (paused)
				{
					String currentPauseType = prefs.getString("CURRENTPAUSETYPE", "");
					String pauseTypeName = AppUtils.getPauseTypeName(currentPauseType);
					pauseText.setTextColor(AppUtils.getPauseTypeColor(currentPauseType));
					pauseText.setText(pauseTypeName);
				}
				else
				{
					pauseText.setTextColor(Color.GREEN);
					if (AppUtils.isHalleMode())
					{
						pauseText.setText(AppUtils.getResourceString(R.string.FREETOLOGIN));
					}
					else
					{
						pauseText.setText(AppUtils.getResourceString(R.string.FREE));
					}
				}
				TextView sign = (TextView) findViewById(R.id.txtSign);
				LinearLayout loginContainer = (LinearLayout) findViewById(R.id.loginContainer);
				View edtName = (EditText) findViewById(R.id.edtUserName);
				View edtDatabase = (EditText) findViewById(R.id.edtDatabase);
				EditText pvinText = (EditText) findViewById(R.id.pvintext);
				if (loggedIn)
				{
					pauseText.setVisibility(View.VISIBLE);
					pauseText.setAlpha(1.0f);
					sign.setTextColor(Color.GREEN);
					sign.setTextColor(getColor(R.color.thetransparent));
					sign.setText(AppUtils.getResourceString(R.string.LOG_OUT_SIGNED_IN));
					passwordLayout.setEnabled(false);
					edtName.setEnabled(false);
					edtDatabase.setEnabled(false);
				}
				else
				{
					pauseText.setVisibility(View.VISIBLE);
					pauseText.setTextColor(getColor(R.color.thetransparent));
					pauseText.setAlpha(0.4f);
					pauseText.setText("(" + AppUtils.getResourceString(R.string.ANLOG) + ")");
					sign.setTextColor(getColor(R.color.thetransparent));
					sign.setText(AppUtils.getResourceString(R.string.LOG_IN_NOT_SIGNED_IN));
					passwordLayout.setEnabled(true);
					edtName.setEnabled(true);
					edtDatabase.setEnabled(true);
				}
				if (AppUtils.isHalleMode())
				{
					pauseText.setVisibility(View.GONE);
				}
			}
		});
	}

	public void showUpdateNotice(String update_text)
	{
	}

	/**
	 * Replaces any visible snackbar with a new indefinite one, red text on silver, at most two
	 * lines. When isWeblink is true its action repeats the message in a dialog.
	 */
	public void showSnackbar(final View view, final String message, final String actionMessage,
							 final boolean isWeblink)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Snackbar currentSnackbar = snackbar;
					if (currentSnackbar != null)
					{
						currentSnackbar.dismiss();
						snackbar = null;
					}
				}
				catch (Exception e)
				{
					// Do nothing
				}
				if (snackbar == null)
				{
					snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).setAction(actionMessage, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (isWeblink)
							{
								AlertDialog.Builder theWeb = new AlertDialog.Builder(MyApp.getCurrentActivity());
								theWeb.setMessage(message);
								theWeb.setCustomTitle(AppUtils.createLabelView(AppUtils.getResourceString(R.string.INFORMATION_)));
								theWeb.setCancelable(true);
								theWeb.setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialogInterface, final int i)
									{
									}
								});
								theWeb.create().show();
							}
						}
					});
					TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
					snackbarTextView.setMaxLines(2);
					snackbar.setBackgroundTint(MyApp.getAppContext().getResources().getColor(R.color.theSilver));
					snackbarTextView.setTextColor(Color.RED);
				}
				snackbar.show();
			}
		});
	}

	/**
	 * Shows a resource message on a white background.
	 */
	public void showErrorMessage(int theMessage)
	{
		showStatusMessage(theMessage, Color.WHITE);
	}

	/**
	 * Posts the resource text to the status line in the given colour and closes the progress
	 * dialog, so a status update also ends a pending wait.
	 */
	public void showStatusMessage(final int theMessage, final int color)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DebugLog.logBreadcrumb("U=loginexplain2");
				TextView txtExplainLogin = (TextView) findViewById(R.id.txtExplainLogin);
				txtExplainLogin.setText(AppUtils.getResourceString(theMessage));
				txtExplainLogin.setBackgroundColor(color);
				try
				{
					if (progressDialog != null && !isFinishing())
					{
						progressDialog.dismiss();
					}
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		});
	}

	/**
	 * Like showStatusMessage but with literal text on yellow; an empty string clears the line, as
	 * startLogin does before each request.
	 */
	public void showStatusText(final String theMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DebugLog.logBreadcrumb("U=loginexplain1");
				TextView txtExplainLogin = (TextView) findViewById(R.id.txtExplainLogin);
				txtExplainLogin.setText(theMessage);
				txtExplainLogin.setBackgroundColor(Color.YELLOW);
				Dialog dialog = progressDialog;
				if (dialog != null)
				{
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * The index points straight into cars, because showCarSelection built its rows in the same
	 * order. The choice and its calibrations are stored at once, and any failure leaves the
	 * previous selection.
	 */
	@Override
	public void onCarSelected(int index, int from)
	{
		try
		{
			carDialog.dismiss();
			JSONObject car = AppUtils.getJsonObject(cars, index);
			selectedCarId = AppUtils.getJsonValue("iDriverVehicleId", car.toString());
			selectedCarVirtual = AppUtils.getJsonValue("vVirtualCar", car.toString());
			AppUtils.setLoginString("SELECTEDCRA4LOGIN", selectedCarId);
			AppUtils.setLoginString("SELECTEDCARISVIRTUAL", selectedCarVirtual);
			String calibrationGps = AppUtils.getJsonValue("vCalibrationGPS", car.toString());
			String calibrationObd = AppUtils.getJsonValue("vCalibrationOBD", car.toString());
			AppUtils.setLoginString("CALIBRATIONGPS", calibrationGps);
			AppUtils.setLoginString("CALIBRATIONOBD", calibrationObd);
			String carDetails = AppUtils.getJsonValue("vMake", car.toString()) + " "
					+ AppUtils.getJsonValue("vTitle", car.toString()) + " "
					+ AppUtils.getJsonValue("vLicencePlate", car.toString());
			carPlateField.setText(carDetails);
			saveCarPlate();
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}

	public void showStatusWithColor(final String theMessage, final int color)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DebugLog.logBreadcrumb("U=loginexplain3");
				TextView txtExplainLogin = (TextView) findViewById(R.id.txtExplainLogin);
				txtExplainLogin.setText(theMessage);
				txtExplainLogin.setBackgroundColor(color);
				try
				{
					if (progressDialog != null && !isFinishing())
					{
						progressDialog.dismiss();
					}
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		});
	}

	/**
	 * Resends the last login with the distance taken from the button's tag, for example &delta=80,
	 * and stores that distance in ITAXFREMDNUTZUNG so performLogin adds it to the server odometer.
	 */
	public void loginauthdelta(View v)
	{
		loginUrl = loginUrl + "&delta=" + v.getTag();
		prefsEditor.putString("ITAXFREMDNUTZUNG", "" + v.getTag());
		prefsEditor.commit();
		showStatusText("");
		try
		{
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(AppUtils.getResourceString(R.string.SENDINGLOGIN));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		catch (Exception e)
		{
			// Do Nothing
		}
		Thread loginThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				performLogin(loginUrl);
			}
		});
		loginThread.start();
	}

	/**
	 * Entry point of the login button. A normal press clears forcedLogin and allows the long-press
	 * forced login from then on.
	 */
	public void loginbutton(View view)
	{
		loginButtonPressed = true;
		forcedLogin = false;
		loginbutton_Continue(view);
	}

	/**
	 * While signed in it offers cancel, a logout with close N unless logout is restricted, and a
	 * positive choice with close Y; otherwise it logs in. In both cases the odometer dialog comes
	 * first when required, and its confirm button calls startLogin.
	 */
	public void loginbutton_Continue(View view)
	{
		DebugLog.logBreadcrumb("I=Loginbuttoncontinue");
		// Hiding the keyboard fails when nothing has focus; that failure is ignored.
		try
		{
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception e)
		{
			// Ignore
		}
		if (loggedIn)
		{
			TextView theMessage = AppUtils.createLabelView(AppUtils.getResourceString(R.string.LOG_OUT_SIGNED_IN));
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setCustomTitle(theMessage).setMessage(AppUtils.getResourceString(2132017420));
			builder.setNegativeButton(AppUtils.getResourceString(R.string.CANCEL_), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
				}
			});
			// Without the neutral button, the positive choice with close Y is the only way to log
			// out.
			if (!AppUtils.isLogoutRestricted())
			{
				builder.setNeutralButton(AppUtils.getResourceString(R.string.LOG_OUT), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						closeFlag = "N";
						if (AppUtils.isOdometerRequired())
						{
							showOdometerDialog();
							return;
						}
						startLogin();
					}
				});
			}
			builder.setPositiveButton(AppUtils.getResourceString(2132019707), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					closeFlag = "Y";
					if (AppUtils.isOdometerRequired())
					{
						showOdometerDialog();
						return;
					}
					startLogin();
				}
			});
			final AlertDialog theAlert = builder.create();
			theAlert.show();
			AppUtils.registerDialog(theAlert);
			return;
		}
		if (AppUtils.isOdometerRequired())
		{
			// Ask for the odometer reading
			DebugLog.logBreadcrumb("I=ask4odometer1");
			showOdometerDialog();
			return;
		}
		startLogin();
	}

	/**
	 * Shows the last login and logout times as recorded by the server and by this device. Device
	 * times are kept in seconds and multiplied by 1000; the server times are fourteen-digit
	 * strings, and a missing or unparsable value shows ---.
	 */
	public void loginlogoutdetails(View view)
	{
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", FareEngine.locale);
		String loginT = loginTime == 0L ? "---" : formatter.format(Long.valueOf(loginTime * 1000L));
		String logoutT = logoutTime == 0L ? "---" : formatter.format(Long.valueOf(logoutTime * 1000L));
		DateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", FareEngine.locale);
		long loginServerT = 0L;
		try
		{
			// LOGINSHIFTLAST and LOGOUTSHIFTLAST come from tags 27 and 28 of the last login reply.
			loginServerT = f.parse(String.valueOf(prefs.getString("LOGINSHIFTLAST", ""))).getTime();
		}
		catch (ParseException e)
		{
			// Keep zero
		}
		long logoutServerT = 0L;
		try
		{
			logoutServerT = f.parse(String.valueOf(prefs.getString("LOGOUTSHIFTLAST", ""))).getTime();
		}
		catch (ParseException e)
		{
			// Keep zero
		}
		String loginServerStr = (loginServerT == 0L) ? "---" : formatter.format(Long.valueOf(loginServerT));
		String logoutServerStr = (logoutServerT == 0L) ? "---" : formatter.format(Long.valueOf(logoutServerT));

		String theMessage = loginServerStr + " " + AppUtils.getResourceString(R.string.LOGINSERVER)
				+ "\n\n"
				+ logoutServerStr + " " + AppUtils.getResourceString(R.string.LOGOUTSERVER);
		showMessage("0" + theMessage + "\n\n\n" + loginT + " " + AppUtils.getResourceString(R.string.LOGINCLIENT) + "\n\n" + logoutT
				+ " " + AppUtils.getResourceString(R.string.LOGOUTCLIENT));
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-character chunks and closes it even on error. A null
	 * stream returns an empty string, which the callers treat as no reply.
	 */
	public String readStream(final InputStream stream) throws IOException
	{
		if (stream != null)
		{
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
			try
			{
				final Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, n);
				}
			}
			finally
			{
				stream.close();
			}
			return writer.toString();
		}
		return "";
	}

	/**
	 * finish runs after the superclass handling, unless this is a partner app with no active shift
	 * and back is blocked.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if (AppUtils.isPartnerApp() && !AppUtils.isShiftActive())
		{
			if (AppUtils.isBackBlocked())
			{
				return;
			}
		}
		finish();
	}

	/**
	 * Builds the screen. loadLoginPrefs must run before refreshLoginUi and before the user,
	 * database and PVIN fields are filled, because those read the loaded fields. The text watchers
	 * are attached before the saved values are set, so filling them schedules a credential check
	 * and a car fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginnew);

		AltaVoActivity.loginScreenCounter = 0;
		if (FareEngine.locale == null)
		{
			FareEngine.locale = AppUtils.getLocale();
		}
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", FareEngine.locale);
		compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", FareEngine.locale);
		passwordLayout = (TextInputLayout) findViewById(R.id.passwordLayout);
		passwordLayout.setHint(AppUtils.getResourceString(R.string.PASSWORD_));
		AppUtils.setLoginString("OBDData", "");

		backButton = (ImageView) findViewById(R.id.backBtn);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});
		((MTextView) findViewById(R.id.header_title)).setText(AppUtils.getResourceString(R.string.TITLELOGIN));
		context = this;
		activity = this;
		deviceHelper = new DeviceStateHelper(this);
		// Phones are locked; tablets follow the sensor only when FareEngine.rotationAllowed is
		// set.
		if (!AppUtils.isTablet())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		else if (FareEngine.rotationAllowed)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		DebugLog.logBreadcrumb("A=LoginONC");
		// Mode 0 is private mode, so only this app reads the file.
		prefsEditor = (prefs = getSharedPreferences("LOGINDETAILS", 0)).edit();
		// The default offline V3 address is written only when none is stored yet.
		if (AppUtils.getLoginString("V3URLOFFLINE").isEmpty())
		{
			AppUtils.setLoginString("V3URLOFFLINE", "https://offline-server.example");
			AppUtils.setLoginString("V3URLSERVICEOFFLINE", "webservice_tgps.php");
		}
		// Check if the activity is called from another activity
		Bundle extras = getIntent().getExtras();
		try
		{
			// Without extras, getExtras returns null and the call throws; the catch leaves the
			// default false.
			fromOtherActivity = (Boolean) extras.getSerializable("OTHERACTIVITY");
		}
		catch (Exception e)
		{
			// Ignore, does not exist
		}
		try
		{
			lastIdleTripTime = (String) extras.getSerializable("LASTIDLETRIPDISTANCETIME");
		}
		catch (Exception e)
		{
			lastIdleTripTime = null;
		}
		TextView tv = (TextView) findViewById(R.id.txtTitle);
		tv.setTextColor(Color.BLACK);
		tv.setText(AltaVoActivity.getAppTitle());
		tv.setGravity(Gravity.CENTER);
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});

		ImageView menuView = (ImageView) findViewById(R.id.imgMenu);
		menuView.setImageResource(R.drawable.ama);
		menuView.setOnClickListener(new MenuPopupListener());
		menuView.setVisibility(View.VISIBLE);
		carPlateLayout = (TextInputLayout) findViewById(R.id.carPlateLayout);
		carPlateLayout.setHint(AppUtils.getResourceString(R.string.VEHICLE));
		carPlateField = (EditText) findViewById(R.id.carPlateField);
		// The saved car text is shown only during a shift; outside one the list is fetched again.
		if (AppUtils.isShiftActive())
		{
			carPlateField.setText(getSavedCarPlate());
		}
		else
		{
			carPlateField.setText("");
		}
		carPlateField.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (AppUtils.isShiftActive()) return;
				// Tapping the car field needs valid credentials; with justcheck true no request is
				// made.
				if (!fetchCarsForLogin(true))
				{
					showSnackbar(findViewById(R.id.imgLogoSponsor),
							AppUtils.getResourceString(R.string.NEEDPERMISSIONCAR), "...", true);
					return;
				}
				// Cannot do car selection this way
				if (AppUtils.isObdDevice() && AppUtils.isObdSerialRegistered(AppUtils.getObdSerial()))
				{
					return;
				}
				showCarSelection();
			}
		});
		loadLoginPrefs();
		TextView theLoginMessage = (TextView) findViewById(R.id.txtSign);
		theLoginMessage.setText(AppUtils.getResourceString(2132017875));
		// A long press forces a login, but only during a shift, after the login button was pressed
		// once, and in expert mode. A refused press is still consumed.
		theLoginMessage.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (!AppUtils.isShiftActive())
				{
					return true;
				}
				if (!loginButtonPressed)
				{
					// The login button must have been pressed once before
					return true;
				}
				if (!AppUtils.isExpertMode())
				{
					return true;
				}
				forcedLogin = true;
				loginbutton_Continue(v);
				return true;
			}
		});
		ImageView imgLogoSponsor = (ImageView) findViewById(R.id.imgLogoSponsor);
		imgLogoSponsor.setVisibility(View.GONE);
		String theSponsorIcon = AltaVoActivity.getSponsorIcon();
		if (theSponsorIcon != null)
		{
			imgLogoSponsor.setVisibility(View.VISIBLE);
			Resources rc = getResources();
			// The sponsor icon is looked up by drawable name; an unknown name leaves the image
			// visible but empty.
			int resourceId = rc.getIdentifier(theSponsorIcon, "drawable", getPackageName());
			if (resourceId != 0)
			{
				imgLogoSponsor.setImageDrawable(ResourcesCompat.getDrawable(rc, resourceId, null));
			}
		}
		ImageView imgLogoApp = (ImageView) findViewById(R.id.imgLogoApp4Login);
		imgLogoApp.setVisibility(View.GONE);
		if (AppUtils.getAppLogo() != null)
		{
			imgLogoApp.setVisibility(View.VISIBLE);
			// Long press exits the app when no shift is active
			imgLogoApp.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// The app cannot be exited this way during a shift.
					if (!AppUtils.isShiftActive())
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// The main activity's shutdown runs first; its failure does
									// not stop the exit.
									AppUtils.getActivity().shutdown();
								}
								catch (Exception e)
								{
									// Do Nothing
								}
								finishAffinity();
								System.exit(0);
							}
						}).start();
					}
					return true;
				}
			});
		}
		TextView txtExplainLogin = (TextView) findViewById(R.id.txtExplainLogin);
		if (!loggedIn)
		{
			if (AppUtils.isPartnerApp())
			{
				txtExplainLogin.setText(Html.fromHtml(getString(AltaVoActivity.getWelcomeTextId()), 0));
				txtExplainLogin.setMovementMethod(LinkMovementMethod.getInstance());
				onNoAction();
			}
			else
			{
				txtExplainLogin.setText(Html.fromHtml(AppUtils.getResourceString(R.string.YOUARELOGGEDOUT), 0));
				txtExplainLogin.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		else
		{
			txtExplainLogin.setText(AppUtils.getResourceString(R.string.LOGIN_OK));
		}

		refreshLoginUi();
		TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.nameLayout);
		String userHint = AppUtils.getResourceString(R.string.ENTER_YOUR_EMAIL);
		nameLayout.getEditText().setHint(AltaVoActivity.getUserHint(userHint));
		String passwordHint = AppUtils.getResourceString(R.string.PASSWORD_);
		passwordLayout.setHint(AltaVoActivity.getPasswordHint(passwordHint));
		int dbVisible = View.INVISIBLE;
		// The database field and its layout share one visibility; invisible rather than gone, so
		// they keep their space.
		if (AltaVoActivity.isDatabaseFieldShown())
		{
			dbVisible = View.VISIBLE;
		}
		TextView dbField = (TextView) findViewById(R.id.edtDatabase);
		// In test mode the database field accepts plain text instead of its usual input type.
		if (AppUtils.isTestMode())
		{
			dbField.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		dbField.setVisibility(dbVisible);
		TextInputLayout databaseLayout = (TextInputLayout) findViewById(R.id.databaseLayout);
		databaseLayout.setVisibility(dbVisible);
		databaseLayout.setHint(AltaVoActivity.getDatabaseHint(AppUtils.getResourceString(R.string.ASK4DATABASE)));
		// The PVIN field is hidden unless PVIN is enabled or the OBD preference is set.
		int pvinVisible = !AppUtils.isPvinEnabled() && !AppUtils.prefs.getBoolean("OBD", false) ? View.GONE : View.VISIBLE;
		EditText edtPvinR = (EditText) findViewById(R.id.pvintext);
		edtPvinR.setText(AppUtils.getResourceString(R.string.YOUVEHICLEIDENTIFICATIONNUMBERPVIN));
		edtPvinR.setInputType(InputType.TYPE_CLASS_TEXT);
		edtPvinR.setVisibility(pvinVisible);
		pvinField = edtPvinR;
		// Every change, including setText from updatePvinField and further below, is passed to
		// AppUtils.setChassisNumber.
		edtPvinR.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				AppUtils.setChassisNumber(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		TextView userName = (EditText) findViewById(R.id.edtUserName);
		userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		userName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		userName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(final Editable s)
			{
				scheduleCredentialCheck();
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
										  final int after)
			{
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
									  final int count)
			{
			}
		});
		// Setting the saved name fires the watcher above, and so a car fetch 3 seconds later.
		if (!savedUserName.equals("")) userName.setText(savedUserName);
		userName.setHint(AltaVoActivity.getUserHint(AppUtils.getResourceString(R.string.ENTER_YOUR_EMAIL)));

		if (AppUtils.isObdMandatory() || AppUtils.isObdDevice())
		{
			if (!AppUtils.isShiftActive()) detectVin(pvinField);
			((EditText) findViewById(R.id.pvintext)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if (AppUtils.isShiftActive())
					{
						showToast(AppUtils.getResourceString(R.string.TOCHANGETOVIRTUALCAR));
						return;
					}
					showToast(AppUtils.getResourceString(R.string.READCHASSISNUMBER));
					detectVin(pvinField);
				}
			});
		}

		TextView edtDatabase = (EditText) findViewById(R.id.edtDatabase);
		edtDatabase.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		edtDatabase.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(final Editable s)
			{
				scheduleCredentialCheck();
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
										  final int after)
			{
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
									  final int count)
			{
			}
		});
		// The saved database is used first, otherwise the default.
		if (!database.equals(""))
		{
			edtDatabase.setText(database);
		}
		else
		{
			edtDatabase.setText(AltaVoActivity.getDefaultDatabase());
		}
		pvinField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		if (!pvin.equals(""))
		{
			pvinField.setText(pvin);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the phone-state request is handled; a denial for which a rationale may still be
		// shown opens a dialog that asks again.
		if (requestCode == MY_PERMISSIONS_PHONE && grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				phonePermissionGranted = true;
			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
			{
				// The user denied the request without "Never ask again", so explain and ask again
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				TextView theMessage = AppUtils.createLabelView(AppUtils.getResourceString(R.string.INFORMATION_));
				builder.setMessage(AppUtils.getResourceString(R.string.NEEDPERMISSION))
						.setCancelable(true)
						.setCustomTitle(theMessage)
						.setNeutralButton(AppUtils.getResourceString(R.string.CANCEL_),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int which)
									{
									}
								})
						.setPositiveButton(AppUtils.getResourceString(2132017296),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int which)
									{
										ActivityCompat.requestPermissions(activity,
												new String[]{Manifest.permission.READ_PHONE_STATE},
												MY_PERMISSIONS_PHONE);
									}
								});
				final AlertDialog theAlert = builder.create();
				theAlert.show();
				AppUtils.registerDialog(theAlert);
			}
		}
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		// The hints are set again after the restore.
		super.onRestoreInstanceState(savedInstanceState);
		passwordLayout.setHint(AppUtils.getResourceString(R.string.PASSWORD_));
		carPlateLayout.setHint(AppUtils.getResourceString(R.string.VEHICLE));
		((TextInputLayout) findViewById(R.id.databaseLayout)).setHint(AppUtils.getResourceString(R.string.ASK4DATABASE));
		((TextInputLayout) findViewById(R.id.nameLayout)).setHint(AppUtils.getResourceString(R.string.ENTER_YOUR_EMAIL));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DebugLog.logBreadcrumb("I=Login OnResume");
		// Cheap when nothing changed, because the cache key makes the fetch return early.
		fetchCarsForLogin(false);
		if (AppUtils.currentSession == null)
		{
			// Index 0 is the newest session, since addSession inserts at the front.
			AppUtils.currentSession = DebugLog.getSession(0);
		}
		if (AppUtils.tripRecord != null)
		{
			final View sixView = findViewById(R.id.sixview);
			if (sixView != null)
			{
				sixView.setVisibility(View.VISIBLE);
			}
		}
		// Opened only to handle a pause: part of the layout is hidden and the pause flow starts at
		// once.
		if (fromOtherActivity)
		{
			// Click on pause button
			((LinearLayout) findViewById(2131428711)).setVisibility(View.INVISIBLE);
			pausebutton(null);
		}
	}

	/**
	 * Outside a shift a toast explains. When not paused, the type list opens with OTH highlighted;
	 * when paused, the dialog offers changing the type, cancelling or ending the pause.
	 */
	public void pausebutton(View button)
	{
		// Can only pause after the driver logged in
		if (!AppUtils.isShiftActive())
		{
			showToast(AppUtils.getResourceString(R.string.YOUCANONLYPAUSEAFTERLOGGEDIN));
			return;
		}
		if (!paused)
		{
			showPauseDialog("OTH");
			return;
		}
		AlertDialog.Builder editDialog = new AlertDialog.Builder(context);
		editDialog.setMessage(AppUtils.getResourceString(R.string.CONTINUING));
		editDialog.setCustomTitle(AppUtils.createLabelView(AppUtils.getResourceString(R.string.ANLOG)));
		editDialog.setCancelable(false);
		editDialog.setNeutralButton(AppUtils.getResourceString(R.string.CHANGE), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Change reopens the type list in change-only mode, with the current type
				// highlighted.
				showPauseTypeDialog(prefs.getString("CURRENTPAUSETYPE", "OTH"), true);
			}
		});
		editDialog.setNegativeButton(AppUtils.getResourceString(R.string.CANCEL_), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				if (fromOtherActivity)
				{
					finish();
				}
			}
		});
		editDialog.setPositiveButton(AppUtils.getResourceString(2132019707), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				togglePause(null, null);
				if (fromOtherActivity)
				{
					finish();
				}
			}
		});
		editDialog.create().show();
	}

	/**
	 * Counterpart of saveLoginState. loginId and position default to 0 and everything else to
	 * empty, false or 0.
	 */
	public void loadLoginPrefs()
	{
		paused = prefs.getBoolean("logininPause", false);
		savedUserName = prefs.getString("loginusername", "");
		passwordHash = prefs.getString("loginpassword", "");
		password = prefs.getString("loginpasswordreadable", "");
		database = prefs.getString("logindatabase", "");
		databaseAreas = prefs.getString("logindatabaseareas", "");
		loggedIn = prefs.getBoolean("logindone", false);
		loginLocal = prefs.getBoolean("loginlocal", false);
		loginExpiry = prefs.getString("loginexpiry", "");
		loginTime = prefs.getLong("logintime", 0L);
		logoutTime = prefs.getLong("logouttime", 0L);
		loginId = prefs.getString("loginId", "0");
		driverName = prefs.getString("logindriverName", "");
		driverEmail = prefs.getString("logindriverEmail", "");
		carNumber = prefs.getString("loginCarnumber", "");
		driverLicence = prefs.getString("logindriverLicence", "");
		position = prefs.getString("loginPosition", "0");
		pvin = prefs.getString("loginPVIN", "");
		telephone = prefs.getString("logintelephone", "");
		companyName = prefs.getString("logincompany", "");
		tachoValue = prefs.getString("logintacho", "");
		loginCredentials1 = prefs.getString("loginCredentials1", "");
		loginCredentials2 = prefs.getString("loginCredentials2", "");
		sessionNumber = prefs.getString("LOGINSESSIONNUMBER", "");
	}

	/**
	 * Calls balance on AppUtils.tripRecord and shows the first receipt in a monospace font; the
	 * pressed button is dimmed to 0.4. A background thread waits up to 15 seconds, polling each
	 * second, until the receipt view is drawn, then renders it to a bitmap and saves it as a PNG
	 * in a folder for the current year. The neutral button prints the bitmap once it exists.
	 */
	public void sixtagesabschluss(View view)
	{
		view.setAlpha(0.4f);
		receiptBitmap = null;
		AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
		boolean showTimer = true;
		builder2.setCancelable(true).setNeutralButton(AppUtils.getResourceString(R.string.TAGESABSCHLUSS),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						Bitmap bitmap = receiptBitmap;
						if (bitmap != null)
						{
							DebugLog.printBitmap(bitmap);
						}
					}
				})
				.setPositiveButton(AppUtils.getResourceString(R.string.OK_), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
					}
				});
		final TextView receiptView = new TextView(this);
		receiptView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/courier-boldregular.ttf"));
		try
		{
			AppUtils.tripRecord.balance();
			List<?> recipients = AppUtils.tripRecord.getLastResult().getPrintData().getReceipts();
			receiptView.setText(recipients != null && recipients.size() != 0 ? ((RecipientValue) recipients.get(0)).getValue() : "?");
		}
		catch (Exception e)
		{
			// On failure the error text is shown in the dialog and no bitmap is made.
			receiptView.setText("FEHLER: " + (e.getMessage() != null ? e.getMessage().toString() : ""));
			showTimer = false;
		}
		builder2.setView(receiptView);
		builder2.create().show();
		if (showTimer)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Wait until the receipt has been laid out, at most 15 seconds
					long maxWait = (new Date()).getTime() + 15000L;
					// isDirty stays true until the view has been drawn; the loop waits for that or
					// gives up at the deadline.
					while (receiptView.isDirty() && (new Date()).getTime() < maxWait)
					{
						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException e)
						{
							// Ignore
						}
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							int height = receiptView.getHeight();
							int width = receiptView.getWidth();
							receiptBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(receiptBitmap);
							canvas.drawColor(Color.WHITE);
							receiptView.draw(canvas);

							File theDir = AppUtils.getStorageDir();
							String datestring0 = AppUtils.formatFileDate(new Date());
							int year = Calendar.getInstance().get(Calendar.YEAR);
							File theFile = new File(theDir + "/" + AppUtils.getSixFolder() + "/SIX_" + year);
							theFile.mkdirs();
							File newFile = new File(theFile + "/WORLDLINE_Tagesabschluss_" + datestring0 + ".png");
							try
							{
								receiptBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(newFile));
							}
							catch (FileNotFoundException e)
							{
								// Ignore
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Builds the popup menu each time the menu icon is tapped. The language item is hidden, online
	 * registration appears only in Halle mode, and every choice goes to handleMenuItem.
	 */
	public class MenuPopupListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.imgMenu)
			{
				ImageView btn = (ImageView) findViewById(R.id.imgMenu);
				PopupMenu popup = new PopupMenu(MyApp.getCurrentActivity(), btn);
				popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
				Menu thePopup = popup.getMenu();
				MenuItem theItem = thePopup.findItem(R.id.menuLanguage);
				theItem.setVisible(false);
				theItem.setTitle("\ud83c\udf0e \ud83d\udcac \u27a1 " + AppUtils.getLocale().toString().toUpperCase().substring(0, 2));
				MenuItem theRegisterOnline = thePopup.findItem(R.id.menuRegisterOnline);
				// Visible and enabled only in Halle mode, so other setups cannot open online
				// registration.
				theRegisterOnline.setVisible(AppUtils.isHalleMode());
				theRegisterOnline.setEnabled(AppUtils.isHalleMode());
				theRegisterOnline.setTitle(AppUtils.getResourceString(R.string.REGISTERONLINE));
				thePopup.findItem(R.id.menuResetPassword).setTitle(AppUtils.getResourceString(R.string.RESET__PASSWORD));
				popup.show();
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(final MenuItem item)
					{
						return handleMenuItem(item);
					}
				});
			}
		}
	}
}
