/*
 * Builds and drives the app's settings screen on top of the platform preference framework,
 * adapting it to the tariff, the login state and the chosen card-payment provider. initPreferences
 * loads the preference XML and relabels each entry with localized strings. It then removes entries
 * depending on whether the Swiss tariff or the TrueWl option is active and which login values are
 * already known, fills the provider list and wires summary listeners. The payment-settings entry
 * opens a provider-specific dialog through showPaymentDialog, which reads the provider code stored
 * under selectedPaymentKey. Changing any "paymentbycc" key restarts the activity, so the screen is
 * rebuilt for the new provider.
 */
package com.altavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;

import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as a shared-preference listener in onCreate and unregisters in onDestroy; the
 * preference-click callback only reports clicks as handled.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Static and set in initPreferences; every dialog in showPaymentDialog that shows a text field
	 * calls it, so initPreferences must run before any payment dialog opens.
	 */
	static InputMethodManager inputMethodManager;
	/**
	 * True when the contact and company text fields may be edited: either the login is done or the
	 * contact-details confirmation was already given.
	 */
	boolean detailsEnabled = false;
	/**
	 * Preference key ("paymentbycc_core" or "paymentbycc_suisse") that holds the active provider
	 * code, chosen by the tariff branch in initPreferences; it stays null if initialisation fails
	 * before that point, and showPaymentDialog then does nothing.
	 */
	String selectedPaymentKey = null;

	/**
	 * Chooses a dialog by matching the stored provider code against fixed prefixes in order, and
	 * the first match wins. The flag only decides whether a dialog's OK button, or a code matching
	 * no branch, ends in restart(). Any exception thrown while building a dialog is caught at the
	 * end, so no dialog and no restart follow.
	 */
	private synchronized void showPaymentDialog(String settingCode, final boolean restartOnDialogDismissal) {

		// A null key means no provider list was set up, so there is nothing to configure.
		if (settingCode == null) {
			return;
		}

		try {

			// Reads the provider code that the list preference stored under the given key; an
			// unset key yields "", which matches no prefix and reaches the default restart path.
			String paymentproviderCode = AppUtils.prefs.getString(settingCode, "");

			// Special dialog for Torlatro & MyPos:
			if (paymentproviderCode.startsWith("TORLATRO") || paymentproviderCode.startsWith("MYPOS")) {

				// For these providers the dialog only shows the key-import instructions; OK
				// restarts the screen when the caller asked for it.
				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.appSettings));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				final AlertDialog dialog = dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setPositiveButton(AppUtils.getResourceString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (restartOnDialogDismissal) {
											restart();
										}
									}
								})
						.setMessage(AppUtils.getResourceString(R.string.keyImport)).create();
				dialog.setCancelable(true);
				dialog.show();
				return;

			}

			// Special dialog for mPOS:
			if (paymentproviderCode.startsWith("MYPOS")) {

				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.appSettings));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				final AlertDialog dialog = dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setPositiveButton(AppUtils.getResourceString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (restartOnDialogDismissal) {
											restart();
										}
									}
								})
						.setMessage(AppUtils.isLoginDone() ? AppUtils.getResourceString(R.string.keyImport)
								: AppUtils.getResourceString(R.string.obtainMposKeyTextOld))
						.create();
				dialog.setCancelable(true);
				dialog.show();
				return;

			}

			// Special dialog for Paypal:
			if (paymentproviderCode.startsWith("Paypal / Braintree")) {
				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.appSettings));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				final AlertDialog dialog = dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setMessage(AppUtils.getResourceString(R.string.newSetupHint))
						.setPositiveButton(AppUtils.getResourceString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (restartOnDialogDismissal) {
											restart();
										}
									}
								})
						.create();
				dialog.show();
				return;
			}

			// Special dialog for SumUp:
			if (paymentproviderCode.startsWith("SUMUP")) {

				// The affiliation key field is built on the application context rather than the
				// activity, and it is filled with the value saved by an earlier Save.
				final EditText _sumupAffiliationKey = new EditText(MyApp.getAppContext());
				_sumupAffiliationKey.setHint(AppUtils.getResourceString(R.string.sumUpAffiliationKeyHint));
				_sumupAffiliationKey.setInputType(InputType.TYPE_CLASS_TEXT);
				inputMethodManager.showSoftInput(_sumupAffiliationKey, InputMethodManager.SHOW_IMPLICIT);
				_sumupAffiliationKey.setText(AppUtils.prefs.getString("SUMUPAFFILIATIONREFERENCE", ""));
				// Moves the cursor to the end of the prefilled text so the user can append to it
				// or delete from it directly.
				_sumupAffiliationKey.setSelection(_sumupAffiliationKey.length());

				// The setup message contains a literal PLACEHOLDER token, which is replaced with
				// this app's package name; if the package lookup throws, the token is replaced
				// with "".
				String setupMessage = AppUtils.getResourceString(R.string.sumUpSetupMessage);

				String string_androidPackage = "";
				try {
					string_androidPackage = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
				} catch (Exception e) {
				}

				setupMessage = setupMessage.replaceAll("PLACEHOLDER", string_androidPackage);

				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.appSettings));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setMessage(setupMessage)
						.setView(_sumupAffiliationKey)
						.setPositiveButton(AppUtils.getResourceString(R.string.save),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Save only persists the affiliation key. Unlike the other
										// providers, this button never calls restart(), whatever
										// the flag says.
										SharedPreferences.Editor editor = AppUtils.prefs.edit();
										editor.putString("SUMUPAFFILIATIONREFERENCE", _sumupAffiliationKey.getText().toString());
										editor.commit();
									}
								});

				// The neutral button depends on the SumUp session: logged in leads to the settings
				// screen, otherwise it leads to the login screen. Request codes 4 and 1 are the
				// ones onActivityResult handles.
				if (SumUpAPI.isLoggedIn()) {
					dialogBuilder.setNeutralButton(AppUtils.getResourceString(R.string.sumupReviewSettings),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									SumUpAPI.openPaymentSettingsActivity(Preferences.this, 4);

								}
							});

				} else {

					dialogBuilder.setNeutralButton(AppUtils.getResourceString(R.string.loginToSumup),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// The login object is built from the saved affiliation key,
									// not from the text currently in the field, so an unsaved edit
									// is not used; it is also stored in AppUtils for use
									// elsewhere.
									AppUtils.sumUpLogin = SumUpLogin.builder(AppUtils.prefs.getString("SUMUPAFFILIATIONREFERENCE", ""))
											.build();

									SumUpAPI.openLoginActivity(Preferences.this, AppUtils.sumUpLogin, 1);

								}
							});

				}

				final AlertDialog dialog = dialogBuilder.create();
				dialog.setCancelable(true);
				dialog.show();
				return;
			}

			// Special dialog for Square:
			if (paymentproviderCode.startsWith("SQUARE")) {

				// A non-empty login value means a Square account is already linked; its e-mail is
				// then appended to the removal hint instead of showing the setup info.
				String existingSquareEmail = AltaVoActivity.findLoginValue("SQ;");

				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.appSettings));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				final AlertDialog dialog = dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setMessage((existingSquareEmail == null || existingSquareEmail.equals("")) ?
								AppUtils.getResourceString(R.string.squareSetupInfo) :
								AppUtils.getResourceString(R.string.squareSetupInfoRemove) + " " + existingSquareEmail
						)
						.setPositiveButton(AppUtils.getResourceString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (restartOnDialogDismissal) {
											restart();
										}
									}
								})
						.create();
				dialog.show();
				return;

			}

			// WORLDLINE is split by the WORLDLINE_TYPE login value, which the type chooser in the
			// settings-button listener stores. Type "2" only shows the key-import message, type
			// "1" asks for a terminal number, and any other type falls through to the default
			// path.
			if (paymentproviderCode.startsWith("WORLDLINE") && (AppUtils.getLoginString("WORLDLINE_TYPE").equals("2"))) {
				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.appSettings));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				final AlertDialog dialog = dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setPositiveButton(AppUtils.getResourceString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										if (restartOnDialogDismissal) {
											restart();
										}
									}
								})
						.setMessage(AppUtils.getResourceString(R.string.keyImport))
						.create();
				dialog.setCancelable(true);
				dialog.show();
				return;
			}

			if (paymentproviderCode.startsWith("WORLDLINE") && (AppUtils.getLoginString("WORLDLINE_TYPE").equals("1"))) {
				EditText _sixTerminalNumber = new EditText(MyApp.getAppContext());
				_sixTerminalNumber.setInputType(InputType.TYPE_CLASS_TEXT);
				inputMethodManager.showSoftInput(_sixTerminalNumber, InputMethodManager.SHOW_IMPLICIT);
				// The terminal number lives in SIXTERMINALNUMBER; OK overwrites it with the
				// field's text, even when it is empty, before the optional restart.
				_sixTerminalNumber.setText(AppUtils.prefs.getString("SIXTERMINALNUMBER", ""));
				_sixTerminalNumber.setSelection(_sixTerminalNumber.length());

				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.appSettings));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setMessage(AppUtils.getResourceString(R.string.sixTerminalNumberInfo))
						.setView(_sixTerminalNumber)
						.setPositiveButton(AppUtils.getResourceString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = AppUtils.prefs.edit();
										editor.putString("SIXTERMINALNUMBER", _sixTerminalNumber.getText().toString());
										editor.commit();
										if (restartOnDialogDismissal) {
											restart();
										}
									}
								})

						.create().show();
				return;
			}

			// Unlike the prefix checks above, this compares the whole code against a localized
			// resource string, so it only matches when the stored value was written in the same
			// locale.
			if (paymentproviderCode.equals(AppUtils.getResourceString(R.string.outsideCC))) {

				// The free text describing the outside card procedure is edited here and saved
				// under OUTSIDECREDITCARDFREETEXT when OK is pressed.
				EditText _ccEntryProcedure = new EditText(MyApp.getAppContext());
				_ccEntryProcedure.setInputType(InputType.TYPE_CLASS_TEXT);
				inputMethodManager.showSoftInput(_ccEntryProcedure, InputMethodManager.SHOW_IMPLICIT);
				_ccEntryProcedure.setText(AppUtils.prefs.getString("OUTSIDECREDITCARDFREETEXT", ""));
				_ccEntryProcedure.setSelection(_ccEntryProcedure.length());

				View titleView = AppUtils.createLabelView(AppUtils.getResourceString(R.string.outsideCCTitle));
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setCustomTitle(titleView).setCancelable(true)
						.setMessage(AppUtils.getResourceString(R.string.freetextHint)).setView(_ccEntryProcedure)
						.setPositiveButton(AppUtils.getResourceString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = AppUtils.prefs.edit();
										editor.putString("OUTSIDECREDITCARDFREETEXT", _ccEntryProcedure.getText().toString());
										editor.commit();
										if (restartOnDialogDismissal) {
											restart();
										}
									}
								})

						.create().show();
				return;
			}


			// Default action for paymentprovider key not in scope:
			if (restartOnDialogDismissal)
				restart();

		} catch (Exception e) {

		}

	}


	/**
	 * Order matters: the XML must be loaded before any findPreference call, each cast assumes the
	 * key exists with that type, and removals must happen before the summary loop walks the
	 * remaining entries. An exception here is caught in onCreate and leaves the screen partly set
	 * up.
	 */
	private void initPreferences(Bundle savedInstanceState) {

		// Cached in the static field so the dialogs in showPaymentDialog can request the soft
		// keyboard.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Free rotation (sensor orientation) is only allowed when rotation is enabled and the fare
		// engine is stopped; in every other case the orientation is locked.
		if (!AppUtils.isRotationAllowed()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else if (FareEngine.isStopped) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}

		addPreferencesFromResource(R.xml.preferences);

		// The custom header (back arrow and title) is added as the list's first row, and only when
		// both views are found. The back arrow just finishes the activity, so no values are
		// written.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View loginControlRoot = inflater.inflate(R.layout.preferences_header, null);
			if (loginControlRoot != null) {
				ImageView backImageView = null;
				backImageView = (ImageView) loginControlRoot.findViewById(R.id.backImageView);
				TextView headerTextview = null;
				headerTextview = (MTextView) loginControlRoot.findViewById(R.id.headerText);
				if (backImageView != null && headerTextview != null) {
					headerTextview.setText(AppUtils.getResourceString(R.string.preferencesHeader));
					ListView listView = getListView();
					if (listView != null) {
						listView.addHeaderView(loginControlRoot);
						backImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								finish();
							}
						});
					}
				}
			}
		}

		// Without a completed login, confirmContactDetails may open a dialog and return false,
		// which leaves the contact fields disabled until the user confirms and the activity is
		// recreated.
		detailsEnabled = AppUtils.isLoginDone() ? true : confirmContactDetails();
		ListPreference listPref = (ListPreference) findPreference("gpstolerance");
		listPref.setTitle(AppUtils.getResourceString(R.string.gpsTolerance));
		listPref.setDialogTitle(AppUtils.getResourceString(R.string.gpsTolerance));
		EditTextPreference patienceThresholdPref = (EditTextPreference) findPreference("patienceThreshold");
		patienceThresholdPref.setTitle(AppUtils.getResourceString(R.string.patienceThreshold));
		patienceThresholdPref.setDialogTitle(AppUtils.getResourceString(R.string.patienceThreshold));
		patienceThresholdPref.setSummary(AppUtils.getResourceString(R.string.patienceThresholdInfo));
		CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference("alwaysreload");
		autoReloadPref.setTitle(AppUtils.getResourceString(R.string.alwaysreloadmain));
		autoReloadPref.setSummary(AppUtils.getResourceString(R.string.alwaysreloadhint));
		CheckBoxPreference mapTypePref = (CheckBoxPreference) findPreference("maptype");
		mapTypePref.setTitle(AppUtils.getResourceString(R.string.mapType));
		mapTypePref.setSummary(AppUtils.getResourceString(R.string.mapTypeHint));
		CheckBoxPreference paymentPref = (CheckBoxPreference) findPreference("payment");
		paymentPref.setTitle(AppUtils.getResourceString(R.string.summary_view_tips_only));
		paymentPref.setSummary(AppUtils.getResourceString(R.string.summary_view_tips_only__hint));
		ListPreference tippingPref = (ListPreference) findPreference("tipping_new");
		tippingPref.setTitle(AppUtils.getResourceString(R.string.tipping));
		tippingPref.setDialogTitle(AppUtils.getResourceString(R.string.tipping));

		ListPreference altavoPaymentProviderPref_core = (ListPreference) findPreference("paymentbycc_core");
		altavoPaymentProviderPref_core.setTitle(AppUtils.getResourceString(R.string.paymentProviderCore));
		altavoPaymentProviderPref_core.setDialogTitle(AppUtils.getResourceString(R.string.paymentProviderCore));

		ListPreference altavoPaymentProviderPref_suisse = (ListPreference) findPreference("paymentbycc_suisse");
		altavoPaymentProviderPref_suisse.setTitle(AppUtils.getResourceString(R.string.paymentProvider));
		altavoPaymentProviderPref_suisse.setDialogTitle(AppUtils.getResourceString(R.string.paymentProvider));

		Preference paymentSettingsButtonPref = findPreference("payment_settings");
		paymentSettingsButtonPref.setTitle(AppUtils.getResourceString(R.string.paymentProviderSettings));

		EditTextPreference receiptWidthPref = (EditTextPreference) findPreference("receiptWidth");
		receiptWidthPref.setTitle(AppUtils.getResourceString(R.string.receiptWidth));
		receiptWidthPref.setDialogTitle(AppUtils.getResourceString(R.string.receiptWidth));
		receiptWidthPref.setSummary(AppUtils.getResourceString(R.string.receiptWidthInfo));

		EditTextPreference receiptFontAdjustPref = (EditTextPreference) findPreference("receiptFontAdjust");
		receiptFontAdjustPref.setTitle(AppUtils.getResourceString(R.string.receiptFontAdjust));
		receiptFontAdjustPref.setDialogTitle(AppUtils.getResourceString(R.string.receiptFontAdjust));
		receiptFontAdjustPref.setSummary(AppUtils.getResourceString(R.string.receiptFontAdjustInfo));

		CheckBoxPreference printReceiptPref = (CheckBoxPreference) findPreference("printreceipt");
		printReceiptPref.setTitle(AppUtils.getResourceString(R.string.printReceipt));
		printReceiptPref.setSummary(AppUtils.getResourceString(R.string.printReceiptHint));
		final CheckBoxPreference emailPref = (CheckBoxPreference) findPreference("email");
		final EditTextPreference emailAddressPref = (EditTextPreference) findPreference("emailaddress");
		// The receipt-by-email entries are only shown before login; after login they are removed
		// from the first category.
		if (!AppUtils.isLoginDone()) {
			emailPref.setTitle(AppUtils.getResourceString(R.string.sendReceiptByEmail));
			emailPref.setSummary(AppUtils.getResourceString(R.string.preferencesEmailHint)
					+ (AppUtils.isLoginDone() ? " (" + AppUtils.getResourceString(R.string.preferencesEmailHintLoginDone) + ")" : " (" + AppUtils.getResourceString(R.string.preferencesEmailHintNoLogin) + ")"));
			emailAddressPref.setTitle(AppUtils.getResourceString(R.string.emailaddresslabel));
			emailAddressPref.setDialogTitle(AppUtils.getResourceString(R.string.emailaddresslabel));
			emailAddressPref.setSummary(AppUtils.getResourceString(R.string.emailaddresslabel));
			emailAddressPref.setEnabled(detailsEnabled);
		} else {
			PreferenceCategory firstCategory = (PreferenceCategory) findPreference("first_category");
			firstCategory.removePreference(emailPref);
			firstCategory.removePreference(emailAddressPref);
		}
		boolean pref_detailsEnabled = detailsEnabled;
		EditTextPreference _taxicompanyname = (EditTextPreference) findPreference("taxicompanyname");
		_taxicompanyname.setTitle(AppUtils.getResourceString(R.string.companyname));
		_taxicompanyname.setDialogTitle(AppUtils.getResourceString(R.string.companyname));
		_taxicompanyname.setSummary(AppUtils.getResourceString(R.string.companyname));
		_taxicompanyname.setEnabled(pref_detailsEnabled);
		EditTextPreference _taxicompanytel = (EditTextPreference) findPreference("taxicompanytel");
		_taxicompanytel.setTitle(AppUtils.getResourceString(R.string.companyphone));
		_taxicompanytel.setDialogTitle(AppUtils.getResourceString(R.string.companyphone));
		_taxicompanytel.setSummary(AppUtils.getResourceString(R.string.companyphone));
		_taxicompanytel.setEnabled(pref_detailsEnabled);
		EditTextPreference _drivername = (EditTextPreference) findPreference("drivername");
		_drivername.setTitle(AppUtils.getResourceString(R.string.drivername));
		_drivername.setDialogTitle(AppUtils.getResourceString(R.string.drivername));
		_drivername.setSummary(AppUtils.getResourceString(R.string.drivername));
		_drivername.setEnabled(pref_detailsEnabled);
		EditTextPreference _licence = (EditTextPreference) findPreference("licence");
		_licence.setTitle(AppUtils.getResourceString(R.string.driverlicence));
		_licence.setDialogTitle(AppUtils.getResourceString(R.string.driverlicence));
		_licence.setSummary(AppUtils.getResourceString(R.string.driverlicence));
		_licence.setEnabled(pref_detailsEnabled);
		EditTextPreference _carnumber = (EditTextPreference) findPreference("carnumber");
		_carnumber.setTitle(AppUtils.getResourceString(R.string.carnumber));
		_carnumber.setDialogTitle(AppUtils.getResourceString(R.string.carnumber));
		_carnumber.setSummary(AppUtils.getResourceString(R.string.carnumber));
		_carnumber.setEnabled(pref_detailsEnabled);
		EditTextPreference _driveremail = (EditTextPreference) findPreference("driveremail");
		_driveremail.setTitle(AppUtils.getResourceString(R.string.driveremail));
		_driveremail.setDialogTitle(AppUtils.getResourceString(R.string.driveremail));
		_driveremail.setSummary(AppUtils.getResourceString(R.string.driveremail));
		_driveremail.setEnabled(pref_detailsEnabled);
		// Every later removal in this method goes through "first_category", so any preference that
		// is not a direct child of it cannot be removed this way.
		PreferenceCategory p = (PreferenceCategory) findPreference("first_category");
		p.setTitle(AppUtils.getResourceString(R.string.preferencesGpstolerance));
		// Labels and stored values come from two parallel arrays, so both arrays need the same
		// length and order for the shown label to match the stored value.
		String[] choices = MyApp.getAppContext().getResources().getStringArray(R.array.preferencesGpstoleranceChoices);
		listPref.setEntryValues(MyApp.getAppContext().getResources().getStringArray(R.array.preferencesGpstoleranceValues));
		listPref.setEntries(choices);
		String[] choicesTipping = MyApp.getAppContext().getResources().getStringArray(R.array.valueNameTipping);
		tippingPref.setEntryValues(MyApp.getAppContext().getResources().getStringArray(R.array.valueTipping));
		tippingPref.setEntries(choicesTipping);

		// Receipt printing can be disabled app-wide, in which case its checkbox is removed
		// entirely.
		if (AltaVoActivity.isPrintReceiptDisabled()) {
			printReceiptPref = (CheckBoxPreference) findPreference("printreceipt");
			p.removePreference(printReceiptPref);
		}

		// The payment-settings entry stores no value of its own; clicking it opens the dialog for
		// the provider that is currently chosen.
		Preference.OnPreferenceClickListener paymentSettingsButtonPrefListener = new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference p) {

				String paymentProviderCode_core = AppUtils.prefs.getString("paymentbycc_core", "");

				// Picks the same key that selectedPaymentKey points at: the Swiss list under the
				// Swiss tariff, otherwise the core list.
				String usedCode = AppUtils.isSwissTariff() ? AppUtils.prefs.getString("paymentbycc_suisse", "") : paymentProviderCode_core;

				// Special scenario for WORLDLINE (ask for type):
				if (usedCode.equals("WORLDLINE")) {

					final AlertDialog.Builder dialogBuilderWlType = new AlertDialog.Builder(Preferences.this);
					View titleView2 = AppUtils.createLabelView(AppUtils.getResourceString(R.string.paymentProvider));

					// The current WORLDLINE type is shown by a tick on its button; for example, a
					// stored "2" marks the WPI button and leaves Standard unmarked.
					String loginStr2 = AppUtils.getLoginString("WORLDLINE_TYPE");
					String videoModTick = loginStr2.equals("1") ? " ✅" : "";
					String waitModTick = loginStr2.equals("2") ? " ✅" : "";

					dialogBuilderWlType
							.setMessage(null)
							.setCancelable(true)
							.setCustomTitle(titleView2)
							.setNegativeButton("WORLDLINE (Standard)" + videoModTick, new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// The type is stored before the dialog opens, because
									// showPaymentDialog reads WORLDLINE_TYPE to decide which
									// WORLDLINE branch to show.
									String finalValue = "1";
									AppUtils.setLoginString("WORLDLINE_TYPE", finalValue);
									// Show id/key after type:
									Preferences.openPaymentDialog(Preferences.this, selectedPaymentKey, false);

								}
							})
							.setNeutralButton("WORLDLINE (WPI)" + waitModTick, new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									String finalValue = "2";
									AppUtils.setLoginString("WORLDLINE_TYPE", finalValue);
									// Show id/key after type:
									Preferences.openPaymentDialog(Preferences.this, selectedPaymentKey, false);

								}
							});

					dialogBuilderWlType.create().show();

				}
				// No special WORLDLINE scenario:
				else {

					// Every other provider goes straight to its dialog, with no restart when it
					// closes.
					Preferences.openPaymentDialog(Preferences.this, selectedPaymentKey, false);

				}

				// Returning false leaves the click unconsumed, so the framework's default click
				// handling for this entry still runs.
				return false;
			}
		};

		// Exactly one of the three tariff branches below runs: the TrueWl branch, the Swiss
		// branch, or the final branch when neither flag is set (its condition excludes both of the
		// others).
		paymentSettingsButtonPref.setOnPreferenceClickListener(paymentSettingsButtonPrefListener);

		PreferenceCategory firstCategory = (PreferenceCategory) findPreference("first_category");

		// The TrueWl setting drives this flag, which puts the screen into a reduced layout that
		// keeps only the core provider list.
		boolean dfhvPayment = (AppUtils.isTrueWlEnabled());

		// TrueWl without the Swiss tariff: the core provider list is kept and several fare and
		// display options are hidden.
		if (dfhvPayment && (!AppUtils.isSwissTariff())) {

			firstCategory.removePreference((ListPreference) findPreference("paymentbycc_dfhv"));
			firstCategory.removePreference((ListPreference) findPreference("paymentbycc_suisse"));

			// Here the provider list's labels and values are the same strings, because one array
			// feeds both. The stored value is looked up in that array to find its position.
			selectedPaymentKey = "paymentbycc_core";
			ListPreference paymentProviderPref = (ListPreference) findPreference("paymentbycc_core");
			String currentValue = paymentProviderPref.getValue();
			CharSequence entries[] = AltaVoActivity.getPaymentProviderEntries();

			int selectedIndex = 0;
			if (currentValue != null) {
				List<CharSequence> entryList = Arrays.asList(entries);
				int ix = entryList.indexOf(currentValue);
				selectedIndex = ix;
			}
			// A stored value that is no longer offered gives indexOf -1; this falls back to the
			// first entry and shows it. For example, a stored "OLD" with entries [A, B] selects A.
			if (selectedIndex < 0) {
				selectedIndex = 0;
				currentValue = (String) entries[0];
			}
			paymentProviderPref.setEntries(entries);
			paymentProviderPref.setEntryValues(entries);
			// setValueIndex writes the chosen value back to shared preferences. This happens
			// before onCreate registers the change listener, so it does not trigger a restart.
			paymentProviderPref.setValueIndex(selectedIndex);
			paymentProviderPref.setSummary(currentValue);

			boolean forceSilentLogin = AppUtils.isLoginDone();

			// The label only groups the removals; nothing breaks out of it.
			phase3: {

				firstCategory.removePreference((ListPreference) findPreference("gpstolerance"));
				firstCategory.removePreference((EditTextPreference) findPreference("patienceThreshold"));
				firstCategory.removePreference((CheckBoxPreference) findPreference("payment"));
				firstCategory.removePreference((CheckBoxPreference) findPreference("alwaysreload"));
				CheckBoxPreference autoReloadPref2 = (CheckBoxPreference) findPreference("maptype");
				firstCategory.removePreference((ListPreference) findPreference("tipping_new"));

			}

		}
		else if(AppUtils.isSwissTariff()){

			// Swiss tariff: only the Swiss provider list remains, and the tips-only option,
			// tipping, patience, auto-reload and receipt width are removed.
			firstCategory.removePreference((CheckBoxPreference) findPreference("payment"));
			firstCategory.removePreference((ListPreference) findPreference("paymentbycc_core"));
			firstCategory.removePreference((ListPreference) findPreference("paymentbycc_dfhv"));

			// The Swiss list falls back to index 1, not 0, both when no value is stored and when
			// the stored value is missing from the list, so the provider array needs at least two
			// entries.
			selectedPaymentKey = "paymentbycc_suisse";
			ListPreference paymentProviderPref = (ListPreference) findPreference("paymentbycc_suisse");
			String currentValue = paymentProviderPref.getValue();
			CharSequence entries[] = AltaVoActivity.getPaymentProviderEntries();

			int selectedIndex = 1;
			if (currentValue != null) {
				List<CharSequence> entryList = Arrays.asList(entries);
				int ix = entryList.indexOf(currentValue);
				selectedIndex = ix;
			}
			if (selectedIndex < 0) {
				selectedIndex = 1;
				currentValue = (String) entries[1];
			}
			paymentProviderPref.setEntries(entries);
			paymentProviderPref.setEntryValues(entries);
			paymentProviderPref.setValueIndex(selectedIndex);
			paymentProviderPref.setSummary(currentValue);

			ListPreference gpstolerancePref = (ListPreference) findPreference("gpstolerance");

			firstCategory.removePreference((EditTextPreference) findPreference("patienceThreshold"));
			firstCategory.removePreference((CheckBoxPreference) findPreference("alwaysreload"));
			firstCategory.removePreference((ListPreference) findPreference("tipping_new"));
			firstCategory.removePreference((EditTextPreference) findPreference("receiptWidth"));

		}


		// Standard case: neither TrueWl nor the Swiss tariff is active, so the core provider list
		// is used with the same fallback to index 0.
		if (dfhvPayment == false && !AppUtils.isSwissTariff()) {

			firstCategory.removePreference((ListPreference) findPreference("paymentbycc_dfhv"));
			firstCategory.removePreference((ListPreference) findPreference("paymentbycc_suisse"));

			selectedPaymentKey = "paymentbycc_core";

			ListPreference paymentProviderPref = (ListPreference) findPreference("paymentbycc_core");
			String currentValue = paymentProviderPref.getValue();
			CharSequence entries[] = AltaVoActivity.getPaymentProviderEntries();

			int selectedIndex = 0;
			if (currentValue != null) {
				List<CharSequence> entryList = Arrays.asList(entries);
				int ix = entryList.indexOf(currentValue);
				selectedIndex = ix;
			}
			if (selectedIndex < 0) {
				selectedIndex = 0;
				currentValue = (String) entries[0];
			}
			paymentProviderPref.setEntries(entries);
			paymentProviderPref.setEntryValues(entries);
			paymentProviderPref.setValueIndex(selectedIndex);
			paymentProviderPref.setSummary(currentValue);

			// After login, options that the tariff or login already fixes are hidden: tipping and
			// tips-only stay only when the tariff value is "A", and each contact field is removed
			// when the login already supplies a non-empty value for it.
			final boolean truePhase3 = AppUtils.isLoginDone();
			phase3: {
				if (truePhase3) {

					CheckBoxPreference autoReloadPref2 = (CheckBoxPreference) findPreference("alwaysreload");

					firstCategory.removePreference(autoReloadPref2);

					if (!FareEngine.tariff.tipping.equals("A")) {
						tippingPref = (ListPreference) findPreference("tipping_new");
						firstCategory.removePreference(tippingPref);
					}
					if (!FareEngine.tariff.payment.equals("A")) {
						paymentPref = (CheckBoxPreference) findPreference("payment");
						firstCategory.removePreference(paymentPref);
					}

					// A non-empty screenshot setting in the tariff hides the screenshot-report
					// checkbox; the null check keeps this working when the XML has no such entry.
					if (!FareEngine.tariff.screenshot.equals("")) {
						CheckBoxPreference sef3 = (CheckBoxPreference) findPreference("reportscreenshot");
						if (sef3 != null) {
							firstCategory.removePreference(sef3);
						}

					}

					// Each contact field here is removed only when its login value is known;
					// fields the login leaves empty stay editable, subject to detailsEnabled.
					if (!AppUtils.getLoginCompany().equals("")) {
						EditTextPreference sef3 = (EditTextPreference) findPreference("taxicompanyname");
						if (sef3 != null) {
							firstCategory.removePreference(sef3);
						}
					}

					if (!FareEngine.tariff.taxicompanytel.equals("")) {
						EditTextPreference sef3 = (EditTextPreference) findPreference("taxicompanytel");
						if (sef3 != null) {
							firstCategory.removePreference(sef3);
						}
					}
					if (!AppUtils.getLoginDriverName().equals("")) {
						EditTextPreference sef3 = (EditTextPreference) findPreference("drivername");
						if (sef3 != null) {
							firstCategory.removePreference(sef3);
						}
					}
					if (!AppUtils.getDriverLicence().equals("")) {
						EditTextPreference sef3 = (EditTextPreference) findPreference("licence");
						if (sef3 != null) {
							firstCategory.removePreference(sef3);
						}
					}
					if (!AppUtils.getCarNumber().equals("")) {
						EditTextPreference sef3 = (EditTextPreference) findPreference("carnumber");
						if (sef3 != null) {
							firstCategory.removePreference(sef3);
						}
					}
					if (!AppUtils.getLoginDriverEmail().equals("")) {
						EditTextPreference sef3 = (EditTextPreference) findPreference("driveremail");
						if (sef3 != null) {
							firstCategory.removePreference(sef3);
						}
					}

				}
			}

		}

		// With a V3 URL or TrueWl enabled, all six company and driver fields are removed whatever
		// the login holds; a field already removed above is found as null and skipped.
		if (AppUtils.hasV3Url() || AppUtils.isTrueWlEnabled()) {
			Preference sef3 = (EditTextPreference) findPreference("taxicompanyname");
			if (sef3 != null) {
				firstCategory.removePreference(sef3);
			}
			sef3 = (EditTextPreference) findPreference("taxicompanytel");
			if (sef3 != null) {
				firstCategory.removePreference(sef3);
			}
			sef3 = (EditTextPreference) findPreference("drivername");
			if (sef3 != null) {
				firstCategory.removePreference(sef3);
			}
			sef3 = (EditTextPreference) findPreference("licence");
			if (sef3 != null) {
				firstCategory.removePreference(sef3);
			}
			sef3 = (EditTextPreference) findPreference("carnumber");
			if (sef3 != null) {
				firstCategory.removePreference(sef3);
			}
			sef3 = (EditTextPreference) findPreference("driveremail");
			if (sef3 != null) {
				firstCategory.removePreference(sef3);
			}
		}

		// Walks the screen one level deep, so only direct children of each top-level group are
		// visited. Each remaining text entry's summary becomes its current text, which replaces
		// the hint summaries set earlier.
		int prefScreenCount = getPreferenceScreen().getPreferenceCount();
		for (int counter = 0; counter < prefScreenCount; counter++) {
			Preference preference = getPreferenceScreen().getPreference(counter);
			// A top-level group is not summarised itself; only its direct children are.
			if (preference instanceof PreferenceGroup) {
				int prefGroupCount = ((PreferenceGroup) preference).getPreferenceCount();
				for (int a = 0; a < prefGroupCount; a++) {
					Preference groupPreference = ((PreferenceGroup) preference).getPreference(a);
					updateSummary(groupPreference, groupPreference.getKey());
				}
			} else {
				updateSummary(preference, preference.getKey());
			}
		}
		// These bindings keep summaries current after edits. Entries removed earlier are not
		// found, come back as null and are skipped by the null checks in the bind methods.
		bindListSummary((ListPreference) findPreference("paymentbycc_dfhv"));
		bindListSummary((ListPreference) findPreference("paymentbycc_core"));
		bindListSummary((ListPreference) findPreference("gpstolerance"));

		bindTextSummary((EditTextPreference) findPreference("patienceThreshold"));
		bindTextSummary((EditTextPreference) findPreference("receiptWidth"));
		bindTextSummary((EditTextPreference) findPreference("emailaddress"));
		bindTextSummary((EditTextPreference) findPreference("taxicompanyname"));
		bindTextSummary((EditTextPreference) findPreference("taxicompanytel"));
		bindTextSummary((EditTextPreference) findPreference("drivername"));
		bindTextSummary((EditTextPreference) findPreference("licence"));
		bindTextSummary((EditTextPreference) findPreference("carnumber"));
		bindTextSummary((EditTextPreference) findPreference("driveremail"));

	}

	/**
	 * Returns true at once when the prompt was already confirmed. Otherwise it shows the prompt
	 * and returns false right away, without waiting. Confirming saves the flag and recreates the
	 * activity, so the next initPreferences sees "Y" and enables the fields; cancelling changes
	 * nothing and the prompt appears again on the next visit.
	 */
	private boolean confirmContactDetails() {
		if (AppUtils.getLoginString("TELEPHONEANDEMAILALREADYASKED").equals("Y")) {
			return true;
		}
		View titleView1;
		titleView1 = AppUtils.createLabelView(AppUtils.getResourceString(R.string.contactdetails));
		final Activity activity = this;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setCustomTitle(titleView1)
				.setMessage(AppUtils.getResourceString(R.string.contactConfirm));
		alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		// Only this button records consent; the negative button does nothing, so the flag stays
		// unset.
		alertDialog.setPositiveButton(getString(R.string.sendReceiptByEmailConfirm), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// The flag is saved before recreate() so that the recreated activity reads it and
				// skips the prompt.
				AppUtils.setLoginString("TELEPHONEANDEMAILALREADYASKED", "Y");
				activity.recreate();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
		AppUtils.styleDialogButtons(dialog);
		// False is returned while the dialog is still open, so fields stay disabled for this
		// instance even if the user confirms.
		return false;
	}

	/**
	 * Restarts the screen with the same intent, so initPreferences runs again and rebuilds the
	 * list from the current stored values.
	 */
	private void restart() {
		this.finish();
		this.startActivity(this.getIntent());
	}

	/**
	 * Only edit-text preferences get a summary; other types keep theirs. The key parameter is not
	 * read.
	 */
	private void updateSummary(final Preference preference, final String key) {
		if (preference == null) {
			return;
		}
		if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPreference = (EditTextPreference) preference;
			// A preference whose text was never set gets a null summary, which shows as no summary
			// line.
			editTextPreference.setSummary(editTextPreference.getText());
		}
	}

	/**
	 * Makes the summary follow the value the user just entered. Returning true lets the framework
	 * save that value as well.
	 */
	private void bindTextSummary(final EditTextPreference editTextPreference) {
		if (editTextPreference == null) {
			return;
		}
		editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The new value is cast to String, which holds because the listener is only
				// attached to edit-text preferences.
				editTextPreference.setSummary((String) newValue);
				return true;
			}
		});
	}

	/**
	 * Shows the chosen entry's label as the summary. Setting the value here saves it, which fires
	 * onSharedPreferenceChanged for "paymentbycc" keys and restarts the screen.
	 */
	private void bindListSummary(final ListPreference listPreference) {
		if (listPreference == null) {
			return;
		}
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The value is set before the summary is read, because getEntry() returns the
				// label of the current value; setting it after would show the previous label.
				listPreference.setValue(newValue.toString());
				preference.setSummary(listPreference.getEntry());
				return true;
			}
		});
	}


	/**
	 * Handles the results of the SumUp settings (4) and login (1) activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Exceptions while showing these result dialogs are caught, so a failure leaves the screen
		// without a dialog. Each dialog's OK button reopens the payment dialog for the current
		// key, without a restart.
		try {

			// Request code 4 is the SumUp settings screen opened from the payment dialog; its
			// return always shows this dialog, whatever the result code is.
			if (requestCode == 4) {

				DebugLog.logBreadcrumb("I=SUMUP->" + "smp-message");
				View title = AppUtils.createLabelView(AppUtils.getResourceString(R.string.sumupError));
				AlertDialog.Builder dialogSumupError = new AlertDialog.Builder(Preferences.this);
				dialogSumupError.setMessage("smp-message").setCancelable(false).setCustomTitle(title)
						.setNegativeButton(AppUtils.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();
								openPaymentDialog(Preferences.this, selectedPaymentKey, false);

							}
						});
				dialogSumupError.create().show();

			}

			// Request code 1 is the SumUp login screen; the reply's result code and message are
			// read from the returned extras.
			if (requestCode == 1) {

				// "?" is shown when the login screen returns no intent at all.
				String message = "?";
				if (data != null) {
					Bundle extras = data.getExtras();
					int resultCode2 = extras.getInt("smp-result-code");
					message = "Result code: " + resultCode2 + "\nMessage: " + extras.getString("smp-message");
				}

				View title = AppUtils.createLabelView(AppUtils.getResourceString(R.string.sumupError));
				AlertDialog.Builder dialogSumupError = new AlertDialog.Builder(Preferences.this);
				dialogSumupError.setMessage(message).setCancelable(false).setCustomTitle(title)
						.setNegativeButton(AppUtils.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();
								openPaymentDialog(Preferences.this, selectedPaymentKey, false);

							}
						});
				dialogSumupError.create().show();

			}

		} catch (Exception e) {

		}

	}

	/**
	 * initPreferences runs inside a catch, so a failure there still leaves a visible activity and
	 * the listener registration below still happens.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			initPreferences(savedInstanceState);
		} catch (Exception e) {

		}
		// Registered only after initPreferences, so the provider values written during setup do
		// not trigger a restart loop.
		AppUtils.prefs.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops a finished instance from reacting to later preference writes,
		// for example after restart() replaces it.
		AppUtils.prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Menu item 0 is consumed without any action; every other item is left unhandled.
		if (itemId == 0) {
			return true;
		}
		return false;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Only leaves a breadcrumb in the debug log that the settings screen went to the
		// background.
		DebugLog.logBreadcrumb("I=backgroundPreferences");
	}


	@Override
	public boolean onPreferenceClick(Preference p) {

		// Reports every click routed to this listener as handled, without doing anything else.
		return true;

	}


	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		// Any key starting with "paymentbycc" (core, Swiss or dfhv) rebuilds the screen so the
		// provider-dependent layout and dialogs match the new value.
		if (key.startsWith("paymentbycc")) {
			restart();
		}
	}

	/**
	 * Static entry point that forwards to the private, synchronized dialog method; it lets the
	 * anonymous listeners and other code pass the activity instance explicitly.
	 */
	static void openPaymentDialog(Preferences _dis, String selectedPaymentKey2, boolean b) {

		_dis.showPaymentDialog(selectedPaymentKey2, b);

	}

	/**
	 * Static entry point that forwards to the private restart() of the given instance, which
	 * finishes it and starts a new copy with the same intent.
	 */
	static void restartFromDialog(final Preferences dis) {
		dis.restart();
	}

}
