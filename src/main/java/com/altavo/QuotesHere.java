/*
 * Lets the user pick a start and end place, turns them into a route and shows a priced quote with
 * controls for speed and discount. Typing two or more characters in either field starts a delayed
 * HERE autosuggest search, and a picked result sets that field's address and coordinates.
 * quoteFromXML resolves the route on worker threads, fills the static FareEngine distance,
 * duration and point list, and calls recalculate. computeQuote then prices the route, writes the
 * outcome to login preferences and to AltaVoActivity's static texts, and on the UI thread rebuilds
 * the result panel before drawing the route. When no own HERE keys are set, each successful
 * autosuggest, routing or toll response lowers the stored HERECREDIT balance, and neither a search
 * nor a quote starts while hasHereAccess is false.
 */
package com.altavo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.LanguageCode;
import com.here.sdk.core.errors.InstantiationErrorException;
import com.here.sdk.search.Address;
import com.here.sdk.search.SearchEngine;
import com.here.sdk.search.SearchError;
import com.here.sdk.search.SearchOptions;
import com.here.sdk.search.SuggestCallback;
import com.here.sdk.search.Suggestion;
import com.here.sdk.search.TextQuery;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quote screen for the HERE-based fare calculator. It takes start and end places from autosuggest
 * or the saved waypoints and gets a route from the HERE router, or from Google Directions when
 * HERE routing is off. It prices the route with the selected tariff and publishes the result to
 * the static quote fields of AltaVoActivity and to the login preferences.
 */
public class QuotesHere extends AppCompatActivity implements TextListAdapter.OnItemClickListener, AdapterView.OnItemSelectedListener, OnMapReadyCallback {
    /**
     * Map of this screen. It stays null until onMapReady runs, and drawRoute adds markers and
     * lines to it.
     */
    private GoogleMap map = null;
    private static Marker startMarker;
    private static Marker endMarker;
    PolylineOptions routeOptions = null;
    Polyline routeLine = null;
    /**
     * Every polyline this screen has drawn, including the copy placed on the main activity's map
     * by computeQuote. clearRoute and drawRoute remove each entry from its map and then empty the
     * list, so a line left out of this list would stay on screen after a reset.
     */
    ArrayList routeLines = new ArrayList();
    FontFitTextView messageView;
    EditText endInput;
    boolean discountApplied = false;
    /**
     * Rows are HashMap<String, String> with the keys main_text, secondary_text, place_id,
     * description, latitude and longitude. The same list object is handed to TextListAdapter, so
     * clearing it and calling notifyDataSetChanged empties the visible list without a new adapter.
     */
    ArrayList suggestions;
    /**
     * 1 means the start field, 2 means the end field. A text watcher sets it before its delayed
     * search, and both the suggest callback and selectPlace read it to decide which field the
     * results belong to.
     */
    int searchField = 0;
    AlertDialog apiKeyDialog;
    LinearLayout placeAreaPanel;
    /**
     * One-shot guard for programmatic setText calls. The next afterTextChanged on either field
     * sees it, clears it and returns without searching, so the flag must be set right before the
     * setText it is meant to cover.
     */
    boolean suppressTextWatch = false;
    RecyclerView suggestionList;
    TextListAdapter suggestionAdapter;
    EditText startInput;
    SwitchMaterial fixedFareSwitch = null;
    SwitchMaterial tollSwitch = null;
    /**
     * Centre for autosuggest queries. It is built lazily in searchSuggestions and set back to null
     * when the tariff changes, so the next search can move into the newly selected tariff's area.
     */
    GeoCoordinates searchCenter = null;
    SearchOptions searchOptions = null;
    /**
     * Debounce delay in milliseconds. A search runs only if the field still holds the same text
     * once this time has passed.
     */
    int searchDelayMs = 1000;
    ImageView backButton;
    Spinner tariffSpinner = null;
    /**
     * Tariff used for pricing and for marker titles. setupTariffSpinner sets it to the first
     * sorted entry when it is still null, and onItemSelected replaces it. computeQuote, drawRoute
     * and searchSuggestions read its fields without a null check, so the spinner setup has to come
     * first.
     */
    tarifdata selectedTariff = null;
    ArrayList tariffs = null;
    AlertDialog navDialog;
    int overspeedLimit = 100;
    /**
     * Set to 1 or 2 by selectPlace, matching the field that received a picked suggestion.
     */
    int pickedField = -1;
    int pickedOther = -1;
    TextView statusText = null;
    String startQuery = "";
    String endQuery = "";
    String prevFrom = "";
    String prevTo = "";
    /**
     * Start of the route. It is filled from the saved WAYPOINTLAT0/WAYPOINTLON0 preferences or
     * from a picked suggestion. quoteFromXML falls back to the last known location when it is null
     * or its longitude is 0.0.
     */
    LatLng startCoords = null;
    /**
     * End of the route, filled like startCoords from the WAYPOINTLAT6/WAYPOINTLON6 preferences or
     * from a picked suggestion, with the same fallback in quoteFromXML.
     */
    LatLng endCoords = null;
    /**
     * An empty string means the start place is unknown. That makes geocodeCurrentLocation fill it
     * with the current position's address.
     */
    String startAddress = "";
    String endAddress = "";
    /**
     * The travel-distance line built in computeQuote, for example the meter_travel_distance label
     * followed by "6.2 km". It is shown in the summary field of the result panel.
     */
    String fareSummary = "";
    /**
     * Holds the travel-time line, which is the counter_time label plus the formatted duration.
     * showResult puts it into the time and distance view.
     */
    String distanceText = "";
    /**
     * Formatted total with currency and an optional discount suffix, for example "21.60 EUR
     * (-10%)", or the masked form when prices are hidden.
     */
    String totalText = "";
    /**
     * Average speed of the route as distance / duration * 3.6, truncated to an int. For example
     * 10000 over 1200 gives 30. It is 999 when the duration is 0, which keeps the speed rows
     * hidden because they need a value below 200.
     */
    int hourlyRate = 0;
    /**
     * Set when the tariff's area_slow_speed is exactly 1, which makes the route's own average
     * speed stand in for the tariff speed.
     */
    boolean slowSpeedFlag = false;
    /**
     * True when the tariff has a time unit or a slow-speed surcharge and AppUtils allows
     * slow-speed handling. It enables the speed adjustment row in showResult.
     */
    boolean timedFareFlag = false;
    /**
     * Speed taken from the tariff: area_unit_dist1 * 3600 / area_unit_time1, or area_slow_speed.
     * It falls back to hourlyRate when the result is 0 or the slow-speed value is 1.
     */
    int speedKph = 0;
    /**
     * Upper bound for the speed arrows: 160 for "K" tariffs, otherwise 100. The right arrow is
     * offered only while speedCurrent is below it.
     */
    int maxSpeed = 0;
    /**
     * Speed used for the fare and changed one step at a time by the arrows. When it is non-zero, a
     * partial recompute derives the route duration from it, so raising it shortens the priced
     * time.
     */
    int speedCurrent = 0;
    /**
     * Lower bound for the left arrow: 6 for "K" tariffs, otherwise 4. The arrow is offered only
     * while speedCurrent is above it.
     */
    int speedStep = 0;
    /**
     * True only after a full computation. showResult adds the average-speed row only in that case,
     * so partial recomputes started by the arrows or the discount do not add it.
     */
    boolean quoteCalculated = false;
    /**
     * Resource string for "km" or miles, chosen from the tariff's area_meas_unit. It is used in
     * the distance and average-speed texts.
     */
    String unitLabel = "";
    /**
     * Route distance as it was before any mile conversion, in the same unit as
     * FareEngine.routeDistance. Partial recomputes use it to derive the duration from
     * speedCurrent, and the discount dialog copies it back so the conversion is not applied twice.
     */
    double distanceKm = 0.0;
    /**
     * Created on the first quote and reused afterwards. showResult dismisses it and ignores any
     * failure in doing so.
     */
    ProgressDialog progressDialog = null;

    double discountRatio = .3;

    /**
     * Full recompute entry point. It is called after a new route has been loaded and after the
     * default discount has been changed.
     */
    private void recalculate() {
        computeQuote(true);
    }

    /**
     * Prices the current FareEngine route with selectedTariff and publishes the result. With
     * recalcFromScratch true it resets the speed state from the route and the tariff. With false
     * it keeps speedCurrent and the flags and only reprices, which is used by the speed arrows,
     * the applied-discount dialog and tariff changes. It can run on a worker thread (Google
     * directions path) or on the UI thread, so every view update is posted through runOnUiThread.
     */
    private void computeQuote(boolean recalcFromScratch) {
        // A partial call clears this flag, so the next showResult omits the average-speed row.
        quoteCalculated = recalcFromScratch;
        if (recalcFromScratch) {
            // Keeps the unconverted distance. For a mile tariff the next line scales
            // FareEngine.routeDistance in place, for example 10000 becomes 6213. A second full
            // call without restoring the value would scale it again.
            distanceKm = FareEngine.routeDistance;
            if (this.selectedTariff.area_meas_unit.equals("M"))
                FareEngine.routeDistance = (int) (FareEngine.routeDistance * 0.621371192237334);
        }
        // Rederives the duration from the chosen speed, treating speedCurrent as km/h. For example
        // 10000 / (30 / 3.6) gives 1200, so lowering the speed raises the time that is priced.
        if (!recalcFromScratch && this.speedCurrent != 0)
            FareEngine.routeDuration = (int) (this.distanceKm / (this.speedCurrent / 3.6));
        // Publishes the selected tariff in FareEngine.tariffData before
        // AltaVoActivity.calculateFare runs.
        FareEngine.tariffData = this.selectedTariff;
        if (recalcFromScratch) {
            this.slowSpeedFlag = false;
            // Time-based pricing applies when the tariff has either a time unit or a slow-speed
            // surcharge, and only if AppUtils also allows it on the next line.
            this.timedFareFlag = this.selectedTariff.area_unit_time1 != 0.0 || this.selectedTariff.area_slow_surch != 0.0;
            this.timedFareFlag = this.timedFareFlag && AppUtils.isSlowRelevantAllowed();
            // Both branches compute the same average speed. For example 10000 over 1200 s times
            // 3.6 gives 30. A zero duration yields 999, which showResult treats as "do not show".
            if (!this.timedFareFlag)
                this.hourlyRate = (int)((FareEngine.routeDuration != 0) ? (distanceKm / FareEngine.routeDuration * 3.6) : 999.0 );
            if (this.timedFareFlag) {
                this.hourlyRate = (int)((FareEngine.routeDuration != 0) ? (distanceKm / FareEngine.routeDuration * 3.6) : 999.0);
                if (this.selectedTariff.area_unit_time1 != 0.0) {
                    // Speed implied by the tariff's distance and time units. For example
                    // area_unit_dist1 = 100 and area_unit_time1 = 20 give 100 * 3600 / 20 = 18000.
                    // A result of 0 falls back to the route's average speed.
                    this.speedKph = (int) (this.selectedTariff.area_unit_dist1 * 3600.0 / this.selectedTariff.area_unit_time1);
                    if (this.speedKph == 0)
                        this.speedKph = this.hourlyRate;
                } else {
                    this.speedKph = this.selectedTariff.area_slow_speed;
                    // The value 1 in area_slow_speed acts as a marker. It sets slowSpeedFlag and
                    // replaces the tariff speed with the route's average speed.
                    this.slowSpeedFlag = (this.speedKph == 1);
                    if (this.slowSpeedFlag)
                        this.speedKph = this.hourlyRate;
                }
                this.maxSpeed = this.selectedTariff.area_meas_unit.equals("K") ? 160 : 100;
                // The arrows start from the route's average speed, not from the tariff speed.
                this.speedCurrent = this.hourlyRate;
                this.speedStep = this.selectedTariff.area_meas_unit.equals("K") ? 6 : 4;
                if (this.speedStep > this.maxSpeed)
                    this.speedStep = this.maxSpeed;
            }
        }
        AppUtils.getActivity();
        // Raw fare before any discount or surcharge. It is also stored as QUOTESLASTCALCULATION.
        double counterTotal = AltaVoActivity.calculateFare(FareEngine.routeDistance, FareEngine.routeDuration, this.speedCurrent);
        // One-time advice about the flat-rate discount. It is posted to the UI thread because this
        // method can run on a worker thread, and it keeps appearing on each computation until
        // "don't show again" stores CANHAVEDISCOUNTALREADYSHOWN = Y.
        if (! AppUtils.getLoginString("CANHAVEDISCOUNTALREADYSHOWN").equals("Y"))
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    String s = AppUtils.getResourceString(R.string.dlg_flat_rate_explain);
                    TextView texto = AppUtils.createLabelView(s);
                    AlertDialog.Builder builder = new AlertDialog.Builder(QuotesHere.this)
                            .setCancelable(true)
                            .setCustomTitle(texto)
                            .setMessage(AppUtils.getResourceString(R.string.flat_rate_tariffdiscount_advise_had));

                    builder.setNegativeButton("❌", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setNeutralButton(AppUtils.getResourceString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AppUtils.setLoginString("CANHAVEDISCOUNTALREADYSHOWN","Y");
                        }
                    });
                    builder.create().show();
                }
            });
        }
        double counterTotalDiscounted = counterTotal;
        AppUtils.setLoginString("QUOTESLASTCALCULATION", "" + counterTotal);
        // The fixed-fare and toll switch states are saved with every quote, not only when the
        // switches are toggled.
        AppUtils.setLoginString("FIXEDFAREONNEXTTRIP", fixedFareSwitch.isChecked() ? "Y" : "N");
        AppUtils.setLoginString("TOLLONNEXTTRIP", tollSwitch.isChecked() ? "Y" : "N");
        AppUtils.setLoginString("QUOTEUPDATED","Y");
        // The applied discount is empty after the menu dialog or a new Google route removes it. In
        // that case it is seeded from FLATRATEDISCOUNTDEFAULT and stored, so later partial
        // recomputes keep the same value until the user edits it.
        String tarifdiscount = AppUtils.getLoginString("FLATRATEDISCOUNTAPPLIED");
        if (tarifdiscount.equals(""))
        {
            tarifdiscount = AppUtils.getLoginString("FLATRATEDISCOUNTDEFAULT");
            AppUtils.setLoginString("FLATRATEDISCOUNTAPPLIED", "" + tarifdiscount);
        }
        // A positive stored value is a discount and a negative one a surcharge. For example 10
        // gives 21.60 from 24.00 (factor 0.9), and -10 gives 26.40 (factor 1.1). Zero leaves the
        // total unchanged and marks no discount as applied.
        int discount = AppUtils.parseIntOrDefault(0,tarifdiscount);
        discountApplied = ! (discount == 0);
        if (discount > 0)
        {
            counterTotalDiscounted = (1.0 - (double) discount/100) * counterTotalDiscounted;
        }
        else
        {
            counterTotalDiscounted = (-discount / 100.0 + 1.0) * counterTotalDiscounted;
        }

        String ss = AppUtils.moneyFormat.format(counterTotalDiscounted);
        // The discounted total is stored separately from QUOTESLASTCALCULATION, which keeps the
        // raw fare.
        AppUtils.setLoginString("QUOTESLASTCALCULATIONWITHDISCOUNT", "" + counterTotalDiscounted);

        // The route duration is in seconds and formatDuration is given milliseconds, so 1200 s is
        // passed as 1200000.
        ss = AppUtils.getResourceString(R.string.counter_time) + " " + AppUtils.formatDuration(FareEngine.routeDuration * 1000);
        AppUtils.getActivity();
        AltaVoActivity.quoteText = ss;
        this.distanceText = ss;
        // Distance is shown in thousands of routeDistance units with exactly one decimal. For
        // example 6213 becomes "6.2", with the decimal separator of the default locale.
        float distance = FareEngine.routeDistance / 1000.0F;
        DecimalFormat df = new DecimalFormat();
        df.setDecimalSeparatorAlwaysShown(true);
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(1);
        String distanceString = df.format(distance);
        String ccy = "";
        this.unitLabel = this.selectedTariff.area_meas_unit.equals("K") ? AppUtils.getResourceString(R.string.lbl_km) : AppUtils.getResourceString(R.string.mi);
        AppUtils.getActivity();
        if (!AltaVoActivity.showPrices) {
            // Only the part of the undiscounted total below the tariff's digits is shown
            double DecimalsOnly = (counterTotal % this.selectedTariff.digits);
            // Example: a raw total of 23.45 with digits = 10 leaves 3.45 to format. The masked
            // text never depends on the discount.
            ss = AppUtils.moneyFormat.format(DecimalsOnly);
            // With digits equal to 1 the first character of the formatted remainder is dropped
            // before "***" is prepended. For example, if the formatted remainder is "0.45", the
            // result is "***.45".
            ss = "***" + (this.selectedTariff.digits == 1 ? ss.substring(1) : ss);
        } else {
            ss = AppUtils.moneyFormat.format(counterTotalDiscounted);
        }
        ccy = this.selectedTariff.area_ccy;
        ss = ss + " " + ccy;
        // The suffix shows the customer's view of the stored value. Stored 10 appends " (-10%)"
        // and stored -10 appends " (+10%)".
        if (discountApplied) ss = ss + " (" + (discount > 0 ? "-" : "+") + Math.abs(discount) + "%)";
        this.totalText = ss;
        ss = AppUtils.getResourceString(R.string.meter_travel_distance) + distanceString + " " + this.unitLabel;
        AppUtils.getActivity();
        AppUtils.getActivity();
        AltaVoActivity.quoteTimeDistanceText = AltaVoActivity.quoteText + ss;
        AppUtils.getActivity();
        AltaVoActivity.quoteTotalText = this.totalText;
        AppUtils.getActivity();
        AppUtils.getActivity();
        AltaVoActivity.quoteText = AltaVoActivity.quoteText + ss + " " + AppUtils.getResourceString(R.string.lbl_total) + ": " + this.totalText;
        this.fareSummary = ss;
        // The first UI task rebuilds the result panel and then moves the main activity's quote
        // markers. Marker failures, for example when those markers do not exist yet, are ignored
        // so the panel still updates.
        runOnUiThread(new Runnable() {
            public void run() {
                QuotesHere.this.showResult(true, null);
                try {
                    boolean showDrag = AppUtils.isShowDragMe();
                    // The main activity's markers are shown only when AppUtils.isShowDragMe is
                    // true. Their titles mirror the tariff name and the full quote text.
                    AppUtils.getActivity().quoteStartMarker.setPosition(new LatLng(startCoords.latitude, startCoords.longitude));
                    AppUtils.getActivity().quoteStartMarker.setVisible(showDrag);
                    AppUtils.getActivity().quoteStartMarker.setSnippet(QuotesHere.this.startAddress);
                    AppUtils.getActivity().quoteStartMarker.setTitle(selectedTariff.area_desc + ":" + selectedTariff.area_tarifuserdesc);
                    AppUtils.getActivity().quoteEndMarker.setSnippet(endAddress);
                    AppUtils.getActivity().quoteEndMarker.setTitle(AppUtils.getActivity().quoteText);
                    AppUtils.getActivity().quoteEndMarker.setPosition(new LatLng(endCoords.latitude, endCoords.longitude));
                    AppUtils.getActivity().quoteEndMarker.setVisible(showDrag);
                    AppUtils.getActivity().quoteEndMarker.showInfoWindow();
                } catch (Exception ignored) { }
            }
        });
        // Posted after the panel task, so it runs after showResult has called clearRoute. That
        // order matters: drawing first would let clearRoute remove the new line and hide the route
        // overlay again.
        runOnUiThread(new Runnable() {
            public void run() {
                QuotesHere.this.drawRoute();
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.width(13);
                polylineOptions.color(ResourcesCompat.getColor(getResources(), R.color.primaryDark, null));
                AppUtils.getActivity();
                AltaVoActivity.routeDrawCount++;
                // Builds a second copy of the route, starting at index 1 of routePoints, for the
                // main activity's map. It is added to routeLines so this screen's next clear
                // removes it from that map as well.
                for (int i1 = 1; i1 < FareEngine.routePoints.size(); i1++) {
                    polylineOptions.add((LatLng) FareEngine.routePoints.get(i1));
                }
                try {
                    Polyline polyline = AppUtils.getActivity().map.addPolyline(polylineOptions);
                    QuotesHere.this.routeLines.add(polyline);
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Access exists with own HERE keys, or with a positive prepaid HERECREDIT. A missing or
     * unreadable credit value counts as 0.0.
     */
    private boolean hasHereAccess() {
        if (hasOwnHereKeys()) return true;
        Double hereCredit = AppUtils.parseDoubleOrDefault(0.0, AppUtils.getLoginString("HERECREDIT"));
        if (hereCredit > 0.0) return true;
        return false;
    }

    /**
     * Fills whichever of the start or end address is still empty with the address of the last
     * known location. It does nothing when both are set or when no location is known. The Geocoder
     * lookup runs on a new thread because it may block, and the fields are written back on the UI
     * thread.
     */
    private void geocodeCurrentLocation() {
        if (!startAddress.equals("") && !endAddress.equals("")) return;
        if (AppUtils.previousLocation == null) return;
        new Thread(new Runnable() {
            public void run() {
                // If the lookup throws or returns an empty list, the text keeps its "(lat,lon)"
                // fallback, for example "(48.1,11.5)".
                Geocoder gc = new Geocoder(QuotesHere.this.getApplicationContext(), AppUtils.getLocale());
                String s = "(" + AppUtils.previousLocation.getLatitude() + "," + AppUtils.previousLocation.getLongitude() + ")";
                try {
                    List<android.location.Address> addresses = gc.getFromLocation(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude(), 1);
                    s = AppUtils.formatAddress(addresses.get(0)).toString();
                } catch (Exception ignored) {
                }
                String addr = s;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Addresses are checked again on the UI thread because a suggestion may
                        // have been picked while the lookup ran. Only fields that are still empty
                        // are overwritten.
                        if (startAddress.equals("")) {
                            startAddress = addr;
                            // Keeps the start field's watcher from treating the inserted address
                            // as typing and starting a paid search.
                            suppressTextWatch = true;
                            startInput.setText(startAddress);
                            AppUtils.setLoginString("WAYPOINT0", "" + startAddress);
                        }
                        if (endAddress.equals("")) {
                            endAddress = addr;
                            suppressTextWatch = true;
                            endInput.setText(endAddress);
                            AppUtils.setLoginString("WAYPOINT6", "" + endAddress);
                        }
                    }
                });
            }
        }).start();
    }

    // True when HERE keys other than the bundled default keys are configured.
    private boolean hasOwnHereKeys() {
        String accessKeyId = AppUtils.getHereAccessKey();
        String accessKeySecret = AppUtils.getHereSecretKey();
        return !("YOUR_HERE_ACCESS_KEY_ID".equals(accessKeyId)
                && "YOUR_HERE_ACCESS_KEY_SECRET".equals(accessKeySecret));
    }

    /**
     * Charges one HERE call against the prepaid balance unless own keys are configured. The
     * balance may go below zero here, and hasHereAccess then blocks further calls.
     */
    private void deductHereCredit(double amount) {
        if (hasOwnHereKeys()) return;
        // Example: a balance of 5.0 minus a charge of 0.0015 is stored as "4.9985". An unreadable
        // balance starts from 0.0.
        Double hereCredit = AppUtils.parseDoubleOrDefault(0.0, AppUtils.getLoginString("HERECREDIT"));
        double credit = hereCredit;
        credit = credit - amount;
        AppUtils.setLoginString("HERECREDIT", "" + credit);
        // Passes the new balance on to AppUtils.storeHereCredit after it has been written to the
        // preferences.
        AppUtils.storeHereCredit("Y", "");
    }

    /**
     * Handles the popup menu built in MenuClickListener. Any exception thrown here is recorded in
     * Crashlytics and reported as handled, so a failing item never reaches the default handling.
     */
    private boolean onOptionsMenuItem(MenuItem item) {
        try {
            int id = item.getItemId();
            switch (id) {
                case R.id.menu_here_prices:
                    showHereWebsiteDialog();
                    return true;
                case R.id.menu_buy_here_package:
                    // Package purchases apply only to the bundled keys. With own keys a toast is
                    // shown and no cost dialog opens.
                    if (hasOwnHereKeys()) {
                        showToast(AppUtils.getResourceString(R.string.here_not_found), false, 1, 1);
                        return true;
                    }
                    showUsageCosts();
                    return true;
                case R.id.menu_here_tarifdiscount:
                    final EditText input = new EditText(this);
                    String tarifdiscountdefault = AppUtils.getLoginString("FLATRATEDISCOUNTDEFAULT");
                    int tarifdefault = AppUtils.parseIntOrDefault(0,tarifdiscountdefault);
                    // The stored value is shown with the opposite sign
                    tarifdiscountdefault =  (tarifdefault > 0 ? "-" + tarifdiscountdefault : ""+Math.abs(tarifdefault));
                    input.setText(tarifdiscountdefault);
                    // Signed numeric input, so the user can enter a discount such as -10 or a
                    // surcharge such as 5.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
                    input.setSelection(input.length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    // The title shows the allowed range as [max surcharge , -max discount], for
                    // example "[ 20 , -30 ]", matching the checks in the watcher below.
                    TextView texto = AppUtils.createLabelView(AppUtils.getResourceString(R.string.lbl_flat_rate_tariffdiscount) + "\n[ " +
                            AppUtils.getFlatRateMaxSurcharge() + " , -" + AppUtils.getFlatRateMaxDiscount() + " ]");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
                    builder.setCustomTitle(texto);
                    builder.setView(input);
                    builder.setCancelable(true);
                    builder.setPositiveButton("✅", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The sign is flipped again before saving, so typing -10 stores 10,
                            // which computeQuote applies as a 10 % discount. Removing
                            // FLATRATEDISCOUNTAPPLIED makes the next computation copy the new
                            // default.
                            String ss = input.getText().toString();
                            int discount = AppUtils.parseIntOrDefault(0, ss);
                            AppUtils.setLoginString("FLATRATEDISCOUNTDEFAULT", "" + (-discount));
                            AppUtils.removePref("FLATRATEDISCOUNTAPPLIED");
                            // recalculate applies the mile conversion again, so the unconverted
                            // distance saved in distanceKm is restored first. The value is
                            // truncated to an int.
                            if (distanceKm > 0) FareEngine.routeDistance = (int) distanceKm;
                            QuotesHere.this.recalculate();
                        }
                    });
                    builder.setNegativeButton("❌", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    if (!isFinishing()) {dialog.show();}
                    // Enables the OK button (getButton(-1) is the positive button) only within the
                    // range shown in the title. Example with max discount 30 and max surcharge 20:
                    // -31 disables it, -30 enables it, 21 disables it. Text that does not parse
                    // counts as 0 and enables it.
                    input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            int discount = AppUtils.parseIntOrDefault(0, input.getText().toString());
                            if (discount < 0) {
                                if (discount < -AppUtils.getFlatRateMaxDiscount()) {
                                    dialog.getButton(-1).setEnabled(false);
                                } else {
                                    dialog.getButton(-1).setEnabled(true);
                                }
                            }
                            if (discount >= 0) {
                                if (discount > AppUtils.getFlatRateMaxSurcharge()) {
                                    dialog.getButton(-1).setEnabled(false);
                                } else {
                                    dialog.getButton(-1).setEnabled(true);
                                }
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });
                    return true;
                case R.id.menu_enter_here_credentials:
                    showApiKeyDialog();
                    return true;
                default:
                    // Items not listed above go to the activity's standard options handling.
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return true;
        }
    }

    /**
     * Rebuilds this screen's route line and both markers from FareEngine.routePoints. The
     * markers are static, so the previous ones are removed first, even when they were added by an
     * earlier instance of this screen.
     */
    private void drawRoute() {
        // Removes the previous route lines from whichever map they were drawn on before the new
        // line is built.
        Iterator it = this.routeLines.iterator();
        while (it.hasNext()) {
            ((Polyline) it.next()).remove();
        }
        this.routeLines.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // With no route points the new markers stay hidden and neither the line nor the camera is
        // touched.
        boolean cancamera = FareEngine.routePoints.size() != 0;
        this.routeOptions = new PolylineOptions();
        this.routeOptions.width(13);
        this.routeOptions.color(ResourcesCompat.getColor(getResources(), R.color.primaryDark, null));
        // Markers are created at (0, 0) and moved afterwards. When a coordinate is missing, that
        // marker stays at (0, 0).
        LatLng zero = new LatLng(0.0, 0.0);
        if (endMarker != null) {
            endMarker.remove();
        }
        if (startMarker != null) {
            startMarker.remove();
        }
        // Start marker with hue 120 (green) and end marker with hue 0 (red). Both replace the
        // static markers removed just above.
        startMarker = map.addMarker(new MarkerOptions().position(zero).title("").snippet("").icon(BitmapDescriptorFactory.defaultMarker(120.0f)));
        startMarker.setDraggable(false);
        startMarker.setVisible(cancamera);
        endMarker = map.addMarker(new MarkerOptions().position(zero).title("").snippet("").icon(BitmapDescriptorFactory.defaultMarker(0.0f)));
        endMarker.setDraggable(false);
        endMarker.setVisible(cancamera);
        if (startCoords != null) {
            startMarker.setPosition(new LatLng(startCoords.latitude, startCoords.longitude));
        }
        startMarker.setSnippet(startAddress);
        startMarker.setTitle(this.selectedTariff.area_desc + ":" + this.selectedTariff.area_tarifuserdesc);
        endMarker.setSnippet(endAddress);
        endMarker.setTitle(AppUtils.getActivity().quoteText);
        if (endCoords != null) {
            endMarker.setPosition(new LatLng(endCoords.latitude, endCoords.longitude));
        }
        // Shows the main activity's route overlay. The call comes after clearRoute has hidden it
        // during showResult.
        try {
            AppUtils.getActivity().showRouteOverlay(true);
        } catch (Exception ignored) { }
        // Each point extends the camera bounds and the line. A point that cannot be added is
        // reported to Crashlytics together with its value, and the loop continues.
        for (int i = 0; i < FareEngine.routePoints.size(); i++) {
            try {
                builder.include((LatLng) FareEngine.routePoints.get(i));
                this.routeOptions.add((LatLng) FareEngine.routePoints.get(i));
            } catch (Exception ignored) {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("QuotesHere->" + FareEngine.routePoints.get(i)));
            }
        }
        if (cancamera) {
            try {
                this.routeLine = map.addPolyline(this.routeOptions);
                this.routeLines.add(this.routeLine);
                // Jumps to the first route point at zoom 16, then animates to the bounds of the
                // whole route with 100 px padding.
                CameraPosition cameraPosition1 = new CameraPosition.Builder().target((LatLng) FareEngine.routePoints.get(0))
                        .zoom(16F).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));
                // Fit the whole route into view.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                map.animateCamera(cameraUpdate);
            } catch(Exception ignored) {Log.e("MTC", "error");}
        }
    }

    /**
     * Resets the result area: removes the dynamically added result views, hides the reset,
     * navigation, ride-start and auto-navigation buttons, removes every route line and hides the
     * main activity's route overlay. Both showResult and resetClick rely on it to start from an
     * empty panel.
     */
    private void clearRoute() {
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.searchparamsmorepanel);
        contentLayout.removeAllViews();
        findViewById(R.id.resetbutton).setVisibility(View.GONE);
        findViewById(R.id.btnnavigation).setVisibility(View.INVISIBLE);
        findViewById(R.id.startofride).setVisibility(View.INVISIBLE);
        findViewById(R.id.startautonavigation).setVisibility(View.INVISIBLE);
        try {
            Iterator<Polyline> it = this.routeLines.iterator();
            while (it.hasNext()) {
                it.next().remove();
            }
            this.routeLines.clear();
        } catch (Exception e) {}
        try {
            AppUtils.getActivity().showRouteOverlay(false);
        } catch (Exception ignored) {
        }
    }
    private void hideKeyboards() {
        hideSoftKeyboard(this.endInput);
        hideSoftKeyboard(this.startInput);
    }
    private void onTariffsLoaded() {
    }

    private void onTariffChanged(tarifdata selectedTariff) {
    }

    /**
     * Wires the close button, fills the tariff list and binds it to the spinner. Tariffs are
     * ranked by sort4quote: 200 for the current FareEngine.tariff object, 150 for others in the
     * same area_ref, 100 for the rest, and 1 for cached tariffs added when no login is done. The
     * list is sorted with the highest rank first.
     */
    private void setupTariffSpinner() {
        FontFitTextView closeMapButton = (FontFitTextView) findViewById(R.id.btnCloseMap);
        closeMapButton.setTextColor(Color.BLACK);
        // Keeps the soft keyboard hidden on entry and pans instead of resizing when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        closeMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuotesHere.this.finish();
            }
        });
        // Looks up the spinner and sets its listener once. Later calls only rebuild its adapter.
        if (this.tariffSpinner == null) {
            this.tariffSpinner = (Spinner) findViewById(R.id.spctariff);
            this.tariffSpinner.setOnItemSelectedListener(this);
        }
        this.tariffs = new ArrayList();
        Calendar cal = Calendar.getInstance();
        // Calendar fields 11, 12 and 7 are hour of day, minute and day of week. The time becomes a
        // number such as 1430 for 14:30 (1400 + 30), and the day index starts at 0.
        int hr = cal.get(11) * 100;
        int min = cal.get(12);
        int dayOfWeek = cal.get(7) - 1;
        String a = "";
        for (int i = 0; i < FareEngine.tariffs.size(); i++) {
            tarifdata tff = (tarifdata) FareEngine.tariffs.get(i);
            tff.sort4quote = 100;
            if (tff == FareEngine.tariff) {
                tff.sort4quote = 200;
            } else if (tff.area_ref == FareEngine.tariff.area_ref) {
                tff.sort4quote = 150;
            }
            // area_pers_surch is overwritten with "Y" or "N" depending on whether the tariff's
            // schedule covers the current time. An "N" tariff is still listed, but with a "not
            // now" label.
            if (AppUtils.isScheduleSlotOn(AppUtils.hexToBinary(tff.timehex), true, dayOfWeek, hr + min)) {
                tff.area_pers_surch = "Y";
            } else {
                tff.area_pers_surch = "N";
            }
            this.tariffs.add(tff);
            // Collects "area_ref:area_seq" tokens so that cached tariffs already in the list are
            // skipped below.
            a = a + " " + tff.area_ref + ":" + tff.area_seq;
        }
        if (!AppUtils.isLoginDone()) {
            for (int i2 = 0; i2 < FareEngine.cachedTariffs.size(); i2++) {
                tarifdata tff2 = (tarifdata) FareEngine.cachedTariffs.get(i2);
                // Duplicates are found by a substring test on the token string, for example "7:2"
                // against " 7:2 8:1".
                if (!a.contains(tff2.area_ref + ":" + tff2.area_seq)) {
                    tff2.sort4quote = 1;
                    if (AppUtils.isScheduleSlotOn(AppUtils.hexToBinary(tff2.timehex), true, dayOfWeek, hr + min)) {
                        tff2.area_pers_surch = "Y";
                    } else {
                        tff2.area_pers_surch = "N";
                    }
                    this.tariffs.add(tff2);
                }
            }
        }
        // Higher sort4quote comes first. Equal ranks are ordered by area_desc ignoring case, so
        // two rank-100 tariffs "beta" and "Alpha" end up as Alpha, beta.
        Collections.sort(this.tariffs, new Comparator<tarifdata>() {
            public int compare(tarifdata a, tarifdata b) {
                if (a.sort4quote == b.sort4quote) {
                    return a.area_desc.compareToIgnoreCase(b.area_desc);
                }
                if (a.sort4quote > b.sort4quote) {
                    return -1;
                }
                return 1;
            }
        });
        List<String> spinnerArray = new ArrayList<>();
        for (int i3 = 0; i3 < this.tariffs.size(); i3++) {
            tarifdata tff3 = (tarifdata) this.tariffs.get(i3);
            // Spinner label is "area_desc:area_tarifuserdesc", followed by the not_now_tariff text
            // for tariffs outside their schedule.
            String t = tff3.area_desc + ":" + tff3.area_tarifuserdesc;
            if (tff3.area_pers_surch.equals("N")) {
                t = t + " " + AppUtils.getResourceString(R.string.not_now_tariff);
            }
            spinnerArray.add(t);
            // The top-ranked tariff becomes the selection when none has been chosen yet. An
            // existing selection is kept across rebuilds.
            if (this.selectedTariff == null) {
                this.selectedTariff = tff3;
                onTariffChanged(this.selectedTariff);
            }
        }
        onTariffsLoaded();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.individual_textview_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.tariffSpinner.setAdapter(adapter);
    }

    /**
     * Rebuilds the result panel. It dismisses the progress dialog, clears the old route views and
     * sets the action buttons visible only when the calculation succeeded. Success shows the
     * total, the time and distance lines, the optional speed rows and a validity note. Failure
     * shows a red problem label with the reason.
     */
    private void showResult(boolean calculationok, String reason) {
        try {
            progressDialog.dismiss();
        } catch(Exception ignored) {}
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // clearRoute also removes the route lines, so computeQuote has to post drawRoute after
        // this method has run.
        clearRoute();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.searchparamsmorepanel);
        View btn_navigation = findViewById(R.id.btnnavigation);
        btn_navigation.setVisibility(calculationok ? View.VISIBLE : View.INVISIBLE);
        View navigation=findViewById(R.id.startofride);
        navigation.setVisibility(calculationok ? View.VISIBLE : View.INVISIBLE);
        View navigation1=findViewById(R.id.startautonavigation);
        navigation1.setVisibility(calculationok ? View.VISIBLE : View.INVISIBLE);
        View reset = findViewById(R.id.resetbutton);
        reset.setVisibility(calculationok ? View.VISIBLE : View.INVISIBLE);

        if (!calculationok) {
            // A failed quote removes QUOTESLASTCALCULATION from the login preferences.
            AppUtils.removePref("QUOTESLASTCALCULATION");
            if (reason == null) {
                reason = "";
            }
            TextView statusLabel = new TextView(QuotesHere.this);
            // A reason equal to the generic calculation_problem text is not repeated. Any other
            // reason is appended, for example "… : ZERO_RESULTS".
            if (reason.equals(getString(R.string.calculation_problem))) {
                statusLabel.setText(getString(R.string.calculation_problem));
            } else {
                statusLabel.setText(getString(R.string.calculation_problem) + ": " + reason);
            }
            // Red background, centred text (gravity 17), opaque black text colour, 20 sp.
            statusLabel.setBackgroundColor(Color.RED);
            statusLabel.setPadding(10, 10, 10, 10);
            statusLabel.setGravity(17);
            statusLabel.setTextColor(-16777216);
            statusLabel.setTextSize(20.0F);
            contentLayout.addView(statusLabel);
        } else {
            TextView resultText = (TextView) findViewById(R.id.txttotalcost);
            resultText.setText(this.totalText);
            // A non-zero applied discount or surcharge shows the total in the primaryDark colour
            // instead of black.
            if (discountApplied) {
                resultText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.primaryDark, null));
            } else {
                resultText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
            }
            // Tapping the total edits the discount for this quote only. It writes
            // FLATRATEDISCOUNTAPPLIED and leaves the default unchanged.
            resultText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditText input = new EditText(QuotesHere.this);
                    int discount = AppUtils.parseIntOrDefault(0,AppUtils.getLoginString("FLATRATEDISCOUNTAPPLIED"));
                    // Shown with the sign flipped, as in the menu dialog. A stored 10 appears as
                    // "-10".
                    String ss = (discount > 0 ? "-" + discount : ""+Math.abs(discount));
                    input.setText(ss);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    TextView texto = AppUtils.createLabelView(AppUtils.getResourceString(R.string.lbl_flat_rate_tariffdiscount_advise) + "\n[ " +
                            AppUtils.getFlatRateMaxSurcharge() + " , -" + AppUtils.getFlatRateMaxDiscount() + " ]");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
                    builder.setCustomTitle(texto);
                    builder.setView(input);
                    builder.setCancelable(true);
                    builder.setPositiveButton("✅", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String ss = input.getText().toString();
                            int discount = AppUtils.parseIntOrDefault(0, ss);
                            // Typing -10 stores 10. The partial recompute then keeps the current
                            // speed and timed-fare state.
                            AppUtils.setLoginString("FLATRATEDISCOUNTAPPLIED", "" + (-discount));
                            QuotesHere.this.computeQuote(false);
                        }
                    });
                    builder.setNegativeButton("❌", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    if (!isFinishing()) {dialog.show();}
                    input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            int discount = AppUtils.parseIntOrDefault(0, input.getText().toString());
                            if (discount < 0)
                            {
                                if (discount < -AppUtils.getFlatRateMaxDiscount()) {
                                    dialog.getButton(-1).setEnabled(false);
                                } else {
                                    dialog.getButton(-1).setEnabled(true);
                                }
                            }
                            if (discount >= 0)
                            {
                                if (discount > AppUtils.getFlatRateMaxSurcharge()) {
                                    dialog.getButton(-1).setEnabled(false);
                                } else {
                                    dialog.getButton(-1).setEnabled(true);
                                }
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });
                }
            });
            TextView summaryText = (TextView) findViewById(R.id.txtsummary_cost_amount);
            summaryText.setText(this.fareSummary);
            TextView timeDistanceText = (TextView) findViewById(R.id.txttime_distance);
            timeDistanceText.setText(this.distanceText);
            // quoteCalculated is true only after a full computation, so this row appears after a
            // new route but not after arrow or discount changes.
            if (this.quoteCalculated) {
                String p = AppUtils.getResourceString(R.string.average_speed);
                // With hourlyRate at 200 or above, for example the 999 used for a zero duration,
                // only the label without a value is shown.
                if (this.hourlyRate < 200) {
                    if (!p.equals("")) {
                        p = p + ": ";
                    }
                    p = p + this.hourlyRate + " " + this.unitLabel + " / h";
                }
                TextView hourlyRateText = new TextView(QuotesHere.this);
                hourlyRateText.setText(p);
                hourlyRateText.setPadding(10, 10, 10, 10);
                hourlyRateText.setGravity(17);
                hourlyRateText.setTextColor(-16777216);
                hourlyRateText.setTextAppearance(android.R.style.TextAppearance_Small);
                contentLayout.addView(hourlyRateText);
            }
            // The speed row appears only for time-based tariffs with a plausible average speed.
            // Each arrow changes speedCurrent by 1 and reprices without resetting the speed state.
            if (this.timedFareFlag && this.hourlyRate < 200) {
                LinearLayout tablayout = new LinearLayout(QuotesHere.this);
                tablayout.setOrientation(LinearLayout.HORIZONTAL);
                tablayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                contentLayout.addView(tablayout);
                // At speedCurrent 160 on a "K" tariff the right arrow has no image and no
                // listener, and at speedCurrent 6 the left arrow has none. This keeps the speed
                // within (speedStep, maxSpeed].
                boolean allowIncrease = this.maxSpeed > this.speedCurrent;
                boolean allowDecrease = this.speedCurrent > this.speedStep;
                ImageView arrowleft = new ImageView(QuotesHere.this);
                if (allowDecrease) {
                    arrowleft.setImageResource(R.drawable.ic_arrow_left_circle_24);
                    arrowleft.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            --QuotesHere.this.speedCurrent;
                            QuotesHere.this.computeQuote(false);
                        }
                    });
                } else {
                    arrowleft.setImageBitmap(null);
                }
                TableRow.LayoutParams params1 = new TableRow.LayoutParams(0, -2, 20.0f);
                arrowleft.setLayoutParams(params1);
                ImageView arrowright = new ImageView(QuotesHere.this);
                if (allowIncrease) {
                    arrowright.setImageResource(R.drawable.ic_arrow_right_circle_24);
                    arrowright.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ++QuotesHere.this.speedCurrent;
                            QuotesHere.this.computeQuote(false);
                        }
                    });
                } else {
                    arrowright.setImageBitmap(null);
                }
                arrowright.setLayoutParams(params1);
                // The speed label and both arrows are added together. Below 200 the row gets all
                // three, otherwise the row stays empty.
                if (this.speedCurrent < 200) {
                    TextView speedText = new TextView(QuotesHere.this);
                    speedText.setText(AppUtils.getResourceString(R.string.time_slow_speed) + " (" + this.speedCurrent + ")");
                    speedText.setGravity(17);
                    speedText.setTextColor(-16777216);
                    speedText.setLayoutParams(new TableRow.LayoutParams(0, -2, 60.0f));
                    tablayout.addView(arrowleft);
                    tablayout.addView(speedText);
                    tablayout.addView(arrowright);
                }
            }
            // A "not valid" note closes every successful result panel.
            String p1 = AppUtils.getResourceString(R.string.lbl_not_valid);
            TextView warningText = new TextView(QuotesHere.this);
            warningText.setText(p1);
            warningText.setPadding(10, 20, 10, 10);
            warningText.setGravity(17);
            warningText.setTextColor(-16777216);
            warningText.setTextAppearance(android.R.style.TextAppearance_Small);
            contentLayout.addView(warningText);
        }
    }


    /**
     * Shows the price of each kind of HERE call and the remaining prepaid credit, with a button
     * that opens the purchase screen.
     */
    private void showUsageCosts() {
        String s = AppUtils.getResourceString(R.string.here_usage_costs);
        TextView texto = AppUtils.createLabelView(s);
        // Five decimals, rounded down, so a small per-call cost is not rounded up.
        DecimalFormat df = new DecimalFormat("0.00000");
        df.setRoundingMode(RoundingMode.DOWN);
        // Stored costs are divided by 1000 for display. A missing value shows as 999.99900, which
        // comes from the 999999 default.
        String uses = "Autosuggest: " + df.format(AppUtils.parseDoubleOrDefault(999999.0,AppUtils.getLoginString("AUTOSUGGEST"))/1000) + " €";
        uses +=  "\n" + "Reverse Geocode: " + df.format(AppUtils.parseDoubleOrDefault(999999.0,AppUtils.getLoginString("REVERSEGEOCODE"))/1000) + " €";
        uses +=  "\n" + "Routing: " + df.format(AppUtils.parseDoubleOrDefault(999999.0,AppUtils.getLoginString("ROUTINGTAXI"))/1000) + " €";
        uses +=  "\n" + "Toll: " + df.format(AppUtils.parseDoubleOrDefault(999999.0,AppUtils.getLoginString("TOLL"))/1000) + " €";
        // Credit is shown as stored, without division. An unreadable value shows as 0.00000.
        String credit = df.format(AppUtils.parseDoubleOrDefault(0.0,AppUtils.getLoginString("HERECREDIT")));
        uses += "\n\n" + AppUtils.getResourceString(R.string.package_credit_here_menu) + ": " + credit + " €";
        AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
        builder.setCustomTitle(texto);
        builder.setMessage(uses);
        builder.setCancelable(true);
        builder.setNeutralButton("❌", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(AppUtils.getResourceString(R.string.buy_hereapi_prices), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openPurchaseScreen();
            }
        });
        Dialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {dlg.show();}
    }
    private void showHereWebsiteDialog() {
        String s = AppUtils.getResourceString(R.string.here_privacy_advise);
        TextView texto = AppUtils.createLabelView("HERE API");
        AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
        builder.setCustomTitle(texto);
        builder.setMessage(s);
        builder.setCancelable(true);
        builder.setNeutralButton("❌", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("HERE Website", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Starts the browser only when some activity can handle the view intent. Otherwise
                // the tap does nothing.
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://account.here.com/"));
                if (mapsIntent.resolveActivity(MyApp.getAppContext().getPackageManager()) != null) {
                    startActivity(mapsIntent);
                }
            }
        });
        Dialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {dlg.show();}
    }
     private void openPurchaseScreen() {
        Intent intent= new Intent(MyApp.getCurrentActivity(), HerePurchase.class);
        startActivity(intent);
    }

    /**
     * Inflates the toast layout and sets its message. textcolor is parsed as a colour resource id
     * and bgcolor as a raw ARGB int. A value that does not parse leaves that attribute unchanged.
     */
    private View inflateInfoView(String message, String textcolor, String bgcolor) {
        LayoutInflater inflater = (LayoutInflater) AppUtils.getActivity().getSystemService("layout_inflater");
        View layout = inflater.inflate(R.layout.toast_message, (ViewGroup) findViewById(R.id.toast_layout_root));
        if (message != "") {
            ((TextView) layout.findViewById(R.id.txvToastContent)).setText(message);
        }
        if (textcolor != null) {
            try {
                ((TextView) layout.findViewById(R.id.txvToastContent)).setTextColor(ResourcesCompat.getColor(getResources(), Integer.parseInt(textcolor), null));
            } catch (Exception e) {
            }
        }
        if (bgcolor != null) {
            try {
                ((TextView) layout.findViewById(R.id.txvToastContent)).setBackgroundColor(Integer.parseInt(bgcolor));
            } catch (Exception e) {
            }
        }
        return layout;
    }

    /**
     * Shows a custom toast on the current activity's UI thread. gravityNumber 0, 1 and 2 place it
     * at the top (48), centre (17) or bottom (80), and other values keep the default position.
     * toastNumber is passed on as the Toast duration, where 0 is short and 1 is long.
     */
    public void showToast(final String message, final boolean hasBgColor, final int gravityNumber, final int toastNumber) {
        MyApp.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                String bgcolor;
                if (hasBgColor) {
                    // Background colour 0 is fully transparent ARGB. Without hasBgColor the layout
                    // keeps its own background.
                    bgcolor = "0";
                } else {
                    bgcolor = null;
                }
                Toast toast = new Toast(QuotesHere.this.getApplicationContext());
                toast.setView(QuotesHere.this.inflateInfoView(message, null, bgcolor));
                toast.setDuration(toastNumber);
                int i = gravityNumber;
                if (i == 0) {
                    toast.setGravity(48, 0, 0);
                }
                if (i == 1) {
                    toast.setGravity(17, 0, 0);
                }
                if (i == 2) {
                    toast.setGravity(80, 0, 0);
                }
                toast.show();
            }
        });
    }
    /**
     * Runs one HERE autosuggest query for textQuery around searchCenter. It returns silently
     * without a known location or when the SearchEngine cannot be created, and it shows the
     * usage-cost dialog instead of searching when HERE access is missing.
     */
    public void searchSuggestions(String textQuery) {
        if (AppUtils.previousLocation == null) return;
        messageView.setVisibility(View.GONE);
        // The centre is fixed at the first search after a reset. Without a login, and when the
        // current location lies outside the selected tariff area, the tariff's centre point is
        // used instead.
        if (searchCenter == null) {
            searchCenter = new GeoCoordinates(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());

            if (!AppUtils.isLoginDone() && !AltaVoActivity.isInsideTariffArea(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude(), false, this.selectedTariff)) {
                searchCenter = new GeoCoordinates(selectedTariff.area_centerpoint1, selectedTariff.area_centerpoint2);
            }
            searchOptions = new SearchOptions();
            searchOptions.maxItems = 10;
            searchOptions.languageCode = LanguageCode.EN_GB;
        }
        try {
            // One SearchEngine is kept in AppUtils and reused by later searches.
            if (AppUtils.searchEngine == null) AppUtils.searchEngine = new SearchEngine();
        } catch (InstantiationErrorException e) {
            return;
        }
        // The credit check comes after engine creation but before the query, so no paid call is
        // made without access.
        if (!hasHereAccess()) {
            showUsageCosts();
            return;
        }
        TextQuery.Area queryArea = new TextQuery.Area(searchCenter);
        AppUtils.searchEngine.suggestByText(new TextQuery(textQuery, queryArea), searchOptions, suggestCallback);
    }

    /**
     * Receives autosuggest results. On error it clears the list, shows the error name and opens
     * the HERE website dialog. On success it charges the call first, then shows the place panel if
     * the active field has been emptied meanwhile, a message if nothing matched, or the new list.
     */
    private final SuggestCallback suggestCallback = new SuggestCallback() {
        @Override
        public void onSuggestCompleted(SearchError error, List<Suggestion> t1) {
            if (error != null) { // Error encountered during search operation
                DebugLog.logBreadcrumb("HERE->Autosuggest Error: " + error.name());
                QuotesHere.this.suggestions.clear();
                if (QuotesHere.this.suggestionAdapter != null) {
                    QuotesHere.this.suggestionAdapter.notifyDataSetChanged();
                }
                placeAreaPanel.setVisibility(View.GONE);
                QuotesHere.this.suggestionList.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText("HERE Autosuggest Error: " + error.name());
                showHereWebsiteDialog();
                return;
            }
            // Every successful response is charged, even when its results are then dropped because
            // the field became empty. The stored cost is divided by 1000, so 1.5 charges 0.0015.
            double cost = AppUtils.parseDoubleOrDefault(0.0,AppUtils.getLoginString("AUTOSUGGEST"))/1000;
            deductHereCredit(cost);
            // The user may have cleared the field while the request ran. The stale results are not
            // shown, and the place panel comes back unless the intent extra isPlaceAreaShow is
            // false.
            if (searchField == 1 && QuotesHere.this.startInput.getText().toString().length() == 0) {
                QuotesHere.this.suggestionList.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                if (getIntent().getBooleanExtra("isPlaceAreaShow", true))
                    placeAreaPanel.setVisibility(View.VISIBLE);
                return;
            }
            if (searchField == 2 && QuotesHere.this.endInput.getText().toString().length() == 0) {
                QuotesHere.this.suggestionList.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                if (getIntent().getBooleanExtra("isPlaceAreaShow", true))
                    placeAreaPanel.setVisibility(View.VISIBLE);
                return;
            }

            if (t1.size() == 0) {
                QuotesHere.this.suggestions.clear();
                if (QuotesHere.this.suggestionAdapter != null) {
                    QuotesHere.this.suggestionAdapter.notifyDataSetChanged();
                }
                messageView.setText("We didn't find any places matched to your entered place. Please try again with another input.");
                placeAreaPanel.setVisibility(View.GONE);
                QuotesHere.this.suggestionList.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                return;
            }
            QuotesHere.this.suggestions.clear();
            for (Suggestion res : t1) {
                // Suggestions without a place are skipped, so the shown list can be shorter than
                // t1.
                if (res.getPlace() == null)
                    continue;
                Address address = res.getPlace().getAddress();
                String addAddress1 = res.getPlace().getTitle();
                String addAddress2 = "";
                String houseNumber = address.houseNumOrName;
                String streetName = address.street;
                String postalCode = address.postalCode;
                String city = address.city;
                // Non-empty parts are joined with trailing spaces. For example house number "12",
                // street "Main St", postal code "" and city "Town" give "12 Main St Town ". When
                // all four are empty the full addressText is used.
                addAddress2 += houseNumber + (houseNumber.equals("") ? "" : " ");
                addAddress2 += streetName + (streetName.equals("") ? "" : " ");
                addAddress2 += postalCode + (postalCode.equals("") ? "" : " ");
                addAddress2 += city + (city.equals("") ? "" : " ");
                if (addAddress2.equals("")) addAddress2 = address.addressText;
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("main_text", addAddress1);
                item.put("secondary_text", addAddress2);
                item.put("place_id", res.getPlace().getId());
                item.put("description", addAddress1 + "\n" + addAddress2);
                item.put("latitude", "" + res.getPlace().getGeoCoordinates().latitude);
                item.put("longitude", "" + res.getPlace().getGeoCoordinates().longitude);
                QuotesHere.this.suggestions.add(item);
            }

            // Set results here ..
            if(QuotesHere.this.suggestions.size() > 0) {
                placeAreaPanel.setVisibility(View.GONE);
                QuotesHere.this.suggestionList.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                // A new adapter over the same list is created for each result set and registered
                // with this activity as its click listener.
                suggestionAdapter = new TextListAdapter(MyApp.getCurrentActivity(), suggestions);

                QuotesHere.this.suggestionList.setAdapter(suggestionAdapter);
                suggestionAdapter.setOnItemClickListener(QuotesHere.this);
            }
        }
    };
    /**
     * Applies a picked suggestion to the field named by searchField. It sets the text without
     * starting a new search, stores the coordinates and address, and hides the keyboard.
     * parseDouble throws on a malformed coordinate, and the caller catches that.
     */
    public void selectPlace(String placeId, String placeName, String latitude, String longitude) {
        if (searchField == 1) {
            this.suppressTextWatch = true;
            startInput.setText(placeName);
            startCoords = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            startAddress = placeName;
            pickedField = 1;
            hideKeyboards();

        }
        if (searchField == 2) {
            this.suppressTextWatch = true;
            endInput.setText(placeName);
            endCoords = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            endAddress = placeName;
            pickedField = 2;
            hideKeyboards();
        }
    }

    /**
     * Edits the locally stored HERE keys. Update saves all three, re-initialises the HERE SDK and
     * closes this screen when the SDK does not come up.
     */
    public void showApiKeyDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MyApp.getCurrentActivity());
        LayoutInflater inflater1 = (LayoutInflater) AppUtils.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater1.inflate(R.layout.config_here, null);
        MTextView dialogTitle = dialogView.findViewById(R.id.txvDialogTitle);
        dialogTitle.setText(AppUtils.getResourceString(R.string.btn_enter_here_keys));

        EditText licensekey = dialogView.findViewById(R.id.here_lic_key);
        EditText secretkey = dialogView.findViewById(R.id.here_access_secret);
        EditText restkey = dialogView.findViewById(R.id.here_rest_key);

        licensekey.setText(AppUtils.getLoginString("HEREACCESSKEYLOCAL"));
        secretkey.setText(AppUtils.getLoginString("HERESECRETLOCAL"));
        restkey.setText(AppUtils.getLoginString("HERERESTAPILOCAL"));

        MaterialRippleLayout layout= dialogView.findViewById(R.id.rippley);
        MButton d = (MButton) layout.getChildView();
        d.setText(AppUtils.translate("Update", "LBL_UPDATE"));

        d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the keys are saved, so the SDK re-initialisation
                // runs with the dialog already closed.
                apiKeyDialog.dismiss();
                AppUtils.setLoginString("HEREACCESSKEYLOCAL", licensekey.getText().toString());
                AppUtils.setLoginString("HERESECRETLOCAL", secretkey.getText().toString());
                AppUtils.setLoginString("HERERESTAPILOCAL", restkey.getText().toString());
                AppUtils.initHereSdk();
                if(AppConstants.hereSdkInitialized != true)
                {
                    finish();
                }

            }
        });

        alertBuilder.setView(dialogView);
        alertBuilder.setCancelable(true);
        apiKeyDialog = alertBuilder.create();
        apiKeyDialog.show();
    }

    /**
     * Keeps the ready map and centres it at zoom 16 on the last known location when one exists.
     * Before this callback, map is null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (AppUtils.previousLocation != null) {
            LatLng pos = new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(pos)
                    .zoom(16F).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
    /**
     * Opens the navigation app chooser for the given destination. A saved choice of WAZE or GOOGLE
     * skips the dialog and delegates to QuotesGoogle.showWaypointList. Otherwise a choice made in
     * the dialog is saved, navigation starts through QuotesGoogle.startNavigation and a hint toast
     * follows three seconds later.
     */
    public void showNavigationChooser(String latitude, String longitude) {
        String navigationOption = AppUtils.getLoginString("NAVIGATIONOPTION");
        if (navigationOption.equals("WAZE")) {
            QuotesGoogle.showWaypointList();
            return;
        } else if (navigationOption.equals("GOOGLE")) {
            QuotesGoogle.showWaypointList();
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(QuotesHere.this);
        LayoutInflater inflater = (LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.config_navigation, null);

        TextView title = (MTextView) dialogView.findViewById(R.id.txvNavDialogTitle);
        MTextView google = dialogView.findViewById(R.id.txvgooglemaps);
        MTextView waze = dialogView.findViewById(R.id.txvwazemaps);
        RadioButton radiogoogle = (RadioButton)dialogView.findViewById(R.id.radiogooglemaps);
        RadioButton radiowaze = (RadioButton)dialogView.findViewById(R.id.radiowazemaps);

        // The radio buttons mirror each other and forward to the text views' click handlers, so
        // both ways of choosing behave the same.
        radiogoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radiogoogle.setChecked(true);
                radiowaze.setChecked(false);
                google.performClick();
            }
        });
        radiowaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radiogoogle.setChecked(false);
                radiowaze.setChecked(true);
                waze.performClick();
            }
        });
        alertBuilder.setView(dialogView);
        title.setText(AppUtils.translate("Choose Option", "LBL_CHOOSE_OPTION"));
        google.setText(AppUtils.translate("Google map navigation", "LBL_NAVIGATION_GOOGLE_MAP"));
        waze.setText(AppUtils.translate("Waze navigation", "LBL_NAVIGATION_WAZE"));

        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.setLoginString("NAVIGATIONOPTION", "GOOGLE");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QuotesHere.this.showToast(AppUtils.getResourceString(R.string.lbl_set_start_of_navigation), false, 2, 0);
                        }
                    }, 3000); // 3000 milliseconds = 3 seconds

                    // If starting navigation throws, the dialog stays open and a snackbar asks the
                    // user to install the app. The choice has already been saved by then.
                    QuotesGoogle.startNavigation(latitude, longitude);
                    navDialog.dismiss();
                } catch (Exception e) {
                    AppUtils.showSnackbar(waze, AppUtils.translate("Please install Google Maps in your device.", "LBL_INSTALL_GOOGLE_MAPS"));
                }
            }

        });
        waze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.setLoginString("NAVIGATIONOPTION", "WAZE");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QuotesHere.this.showToast(AppUtils.getResourceString(R.string.lbl_set_start_of_navigation), false, 2, 0);

                        }
                    }, 3000); // 3000 milliseconds = 3 seconds
                    QuotesGoogle.startNavigation(latitude, longitude);
                    navDialog.dismiss();
                } catch (Exception e) {
                    AppUtils.showSnackbar(waze, AppUtils.translate("Please install Waze navigation app in your device.", "LBL_INSTALL_WAZE"));
                }
            }
        });

        navDialog = alertBuilder.create();
        // The dialog is laid out right to left when AppUtils.isCountryMatch is true.
        if (AppUtils.isCountryMatch()) {
            AppUtils.setDialogRtl(navDialog);
        }
        navDialog.show();
        // Cancelling the chooser hides the keyboard.
        navDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppUtils.hideKeyboardFor(MyApp.getAppContext());
            }
        });
        String savedOption = AppUtils.getLoginString("NAVIGATIONOPTION");
        if (!savedOption.equals("")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (navDialog != null && navDialog.isShowing()) {
                        if (savedOption.equals("GOOGLE")) {
                            google.performClick();
                        }
                        if (savedOption.equals("WAZE")) {
                            waze.performClick();
                        }
                    }
                }
            }, 2000);
        }
    }

    /**
     * Hides the list and applies the tapped row. Any failure, for example a malformed coordinate,
     * is ignored and leaves the fields as they were.
     */
    @Override
    public void onItemClick(int position) {
        QuotesHere.this.suggestionList.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        try {
            // The field receives description, which is title, newline, address, so the input shows
            // two lines.
            selectPlace(
                    ((HashMap<String, String>) suggestions.get(position)).get("place_id"),
                    ((HashMap<String, String>) suggestions.get(position)).get("description"),
                    ((HashMap<String, String>) suggestions.get(position)).get("latitude"),
                    ((HashMap<String, String>) suggestions.get(position)).get("longitude")
            );
        } catch (Exception e) {
        }
    }

    /**
     * Switches the window to a hidden soft-input state and hides the keyboard for the window
     * holding view.
     */
    public void hideSoftKeyboard(View view) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        MyApp.getCurrentActivity();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Forces the keyboard open only when the field actually takes focus.
     */
    public void showKeyboard(EditText editText) {
        if (editText.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            MyApp.getCurrentActivity();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Opens the navigation chooser toward QUOTESTOLAT/QUOTESTOLON, which are stored only after a
     * route succeeded. On first use an explanation is shown, and both of its buttons go on to the
     * chooser, while cancelling it does not.
     */
    public void navigationClick(View view) {
        if (AppUtils.getLoginString("NAVIGATIONHELPALREADYSHOWN").equals("Y") == false) {
            String s = AppUtils.getResourceString(R.string.header_explain);
            TextView texto = AppUtils.createLabelView(s);
            AlertDialog.Builder builder = new AlertDialog.Builder(QuotesHere.this);
            builder.setCustomTitle(texto);
            builder.setMessage(AppUtils.getResourceString(R.string.nav_starts_advise));
            builder.setCancelable(true);
            builder.setPositiveButton("✅", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   showNavigationChooser(AppUtils.getLoginString("QUOTESTOLAT"), AppUtils.getLoginString("QUOTESTOLON"));
                }
            });
            builder.setNeutralButton(AppUtils.getResourceString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("NAVIGATIONHELPALREADYSHOWN", "Y");
                    showNavigationChooser(AppUtils.getLoginString("QUOTESTOLAT"), AppUtils.getLoginString("QUOTESTOLON"));
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            if (!isFinishing()) {
                dialog.show();
            }
            AppUtils.styleAppCompatDialogButtons(dialog);
            return;
        }
        showNavigationChooser(AppUtils.getLoginString("QUOTESTOLAT"), AppUtils.getLoginString("QUOTESTOLON"));
    }

    /**
     * Like navigationClick, but also sets AUTOMATICSTARTOFTRIP and opens AltaVoActivity. On
     * the "don't show again" path the trip is started only when logged in.
     */
    public void navigationandtripClick(View view) {
        if (AppUtils.getLoginString("NAVIGATIOANDTRIPNHELPALREADYSHOWN").equals("Y") == false) {
            String s = AppUtils.getResourceString(R.string.header_explain);
            TextView texto = AppUtils.createLabelView(s);
            AlertDialog.Builder builder = new AlertDialog.Builder(QuotesHere.this);
            builder.setCustomTitle(texto);
            builder.setMessage(AppUtils.getResourceString(R.string.nav_starts_recording_advise));
            builder.setCancelable(true);
            builder.setPositiveButton("✅", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showNavigationChooser(AppUtils.getLoginString("QUOTESTOLAT"), AppUtils.getLoginString("QUOTESTOLON"));
                    AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                    new ActivityNavigator(QuotesHere.this).startActivityWithTripData(AltaVoActivity.class, null);
                }
            });
            builder.setNeutralButton(AppUtils.getResourceString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("NAVIGATIOANDTRIPNHELPALREADYSHOWN", "Y");
                    showNavigationChooser(AppUtils.getLoginString("QUOTESTOLAT"), AppUtils.getLoginString("QUOTESTOLON"));
                    // On this path navigation always opens, but without a login the trip flag is
                    // not set and AltaVoActivity is not opened.
                    if (AppUtils.isLoginDone()) {
                        AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                        new ActivityNavigator(QuotesHere.this).startActivityWithTripData(AltaVoActivity.class, null);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            if (!isFinishing()) {
                dialog.show();
            }
            AppUtils.styleAppCompatDialogButtons(dialog);
            return;
        }
        showNavigationChooser(AppUtils.getLoginString("QUOTESTOLAT"), AppUtils.getLoginString("QUOTESTOLON"));
        AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
        new ActivityNavigator(this).startActivityWithTripData(AltaVoActivity.class, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen in a fixed order: menu and map, switches bound to their saved preferences,
     * buttons, saved waypoints, the two address fields with their watchers, and finally the tariff
     * spinner, which needs FareEngine's tariff lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quote_layout);
        // AppUtils.fetchRepricing is started before any quote can be requested.
        AppUtils.fetchRepricing();

        //Top menu
        ImageView topmenu = findViewById(R.id.top_menu);
        topmenu.setImageDrawable(getDrawable(R.drawable.ic_menu_vert_white_18dp));
        topmenu.setVisibility(View.VISIBLE);
        topmenu.setOnClickListener(new MenuClickListener());
        ((MapFragment)getFragmentManager().findFragmentById(R.id.quotemap)).getMapAsync(this);

        // Starts with an empty result area and the action buttons hidden.
        clearRoute();
        // Marks HERE as the preferred fare calculator whenever this screen opens.
        AppUtils.setLoginString("PREFERREDFARECALCULATOR", "HERE");
        fixedFareSwitch = (SwitchMaterial) findViewById(R.id.chkfixedfare);
        final String fixedfaresaved = AppUtils.getLoginString("FIXEDFAREONNEXTTRIP");
        fixedFareSwitch.setChecked(fixedfaresaved.equals("Y") ? true : false);
        fixedFareSwitch.setEnabled(true);
        fixedFareSwitch.setText(AppUtils.getResourceString(R.string.fixed_fare));
        fixedFareSwitch.setAlpha(1.0f);
        // Toggling saves the choice and sets QUOTEUPDATED to match it. The explanation appears on
        // every toggle until "don't show again" stores FIXEDFAREONNEXTTRIPEXPLAIN = Y.
        fixedFareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setLoginString("FIXEDFAREONNEXTTRIP", isChecked ? "Y" : "N");
                AppUtils.setLoginString("QUOTEUPDATED", isChecked ? "Y" : "N");
                if (AppUtils.getLoginString("FIXEDFAREONNEXTTRIPEXPLAIN").equals("Y") == true) {
                    return;
                }
                String s = AppUtils.getResourceString(R.string.header_explain);
                TextView texto = AppUtils.createLabelView(s);
                AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
                builder.setCustomTitle(texto);
                builder.setMessage(AppUtils.getResourceString(R.string.fixed_fare_advise));
                builder.setCancelable(true);
                builder.setPositiveButton("✅", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNeutralButton(AppUtils.getResourceString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.setLoginString("FIXEDFAREONNEXTTRIPEXPLAIN", "Y");
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                if (!isFinishing()) {
                    dialog.show();
                }
                AppUtils.styleAppCompatDialogButtons(dialog);
            }
        });

        tollSwitch = (SwitchMaterial) findViewById(R.id.chktoll);
        final String tollssaved = AppUtils.getLoginString("TOLLONNEXTTRIP");
        tollSwitch.setChecked(tollssaved.equals("Y") ? true : false);
        tollSwitch.setEnabled(true);
        tollSwitch.setText(AppUtils.getResourceString(R.string.lbl_toll));
        tollSwitch.setAlpha(1.0f);
        // Same pattern as the fixed-fare switch, using TOLLUPDATED and TOLLONNEXTTRIPEXPLAIN.
        tollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setLoginString("TOLLONNEXTTRIP", isChecked ? "Y" : "N");
                AppUtils.setLoginString("TOLLUPDATED", isChecked ? "Y" : "N");
                if (AppUtils.getLoginString("TOLLONNEXTTRIPEXPLAIN").equals("Y") == true) {
                    return;
                }
                String s = AppUtils.getResourceString(R.string.header_explain);
                TextView texto = AppUtils.createLabelView(s);
                AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
                builder.setCustomTitle(texto);
                builder.setMessage(AppUtils.getResourceString(R.string.toll_advise));
                builder.setCancelable(true);
                builder.setPositiveButton("✅", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNeutralButton(AppUtils.getResourceString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.setLoginString("TOLLONNEXTTRIPEXPLAIN", "Y");
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                if (!isFinishing()) {
                    dialog.show();
                }
                AppUtils.styleAppCompatDialogButtons(dialog);
            }
        });

        findViewById(R.id.startofride).setAlpha(1.0f);
        findViewById(R.id.startautonavigation).setAlpha(1.0f);

        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuotesHere.super.onBackPressed();
            }
        });
        final View navView = findViewById(R.id.btnnavigation);
        // A long press forgets the saved navigation app and then runs the button's normal click
        // handler, so the chooser dialog appears again.
        navView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Forget the saved navigation app so the chooser is shown again
                AppUtils.removePref("NAVIGATIONOPTION");
                navView.performClick();
                return true;
            }
        });
        ((TextView) findViewById(R.id.defaultquote_start_address)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuotesHere.this.finish();
            }
        });
        ((TextView) findViewById(R.id.defaultquote_end_address)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuotesHere.this.finish();
            }
        });

        // Clearing a field also clears its address. The suppress flag keeps the emptied text from
        // being handled as typing.
        findViewById(R.id.btnclosestartaddress).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuotesHere.this.suggestionList.setVisibility(View.GONE);
                if (getIntent().getBooleanExtra("isPlaceAreaShow", true))
                    placeAreaPanel.setVisibility(View.VISIBLE);
                suppressTextWatch = true;
                QuotesHere.this.startInput.setText("");
                QuotesHere.this.startAddress = "";
                messageView.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.btncloseendaddress).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuotesHere.this.suggestionList.setVisibility(View.GONE);
                if (getIntent().getBooleanExtra("isPlaceAreaShow", true))
                    placeAreaPanel.setVisibility(View.VISIBLE);
                suppressTextWatch = true;
                QuotesHere.this.endInput.setText("");
                QuotesHere.this.endAddress = "";
                messageView.setVisibility(View.GONE);
            }
        });

        MTextView freemeter = (MTextView) findViewById(R.id.txtfreemeter);
        freemeter.setText(AppUtils.getResourceString(R.string.launch_your_meter));

        // finish only schedules the activity to close, so onCreate keeps running. The preferences
        // are therefore created here so the rest of the method can read them.
        if (AppUtils.prefs == null) {
            finish();
        }
        if (AppUtils.prefs == null) {
            AppUtils.prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
        }
        prevFrom = AppUtils.prefs.getString("AUTOPREVFROM", "");
        prevTo = AppUtils.prefs.getString("AUTOPREVTO", "");

        if (!AppUtils.isRotationAllowed()) {
            setRequestedOrientation(14);
        } else if (FareEngine.isStopped) {
            setRequestedOrientation(4);
        } else {
            setRequestedOrientation(14);
        }
        suggestionList = findViewById(R.id.drivers_all_list);
        suggestionList.setHasFixedSize(true);
        LinearLayoutManager suggestionsListLayoutManager = new LinearLayoutManager(getApplicationContext());
        suggestionList.setLayoutManager(suggestionsListLayoutManager);
        suggestionList.setItemAnimator(new DefaultItemAnimator());
        suggestions = new ArrayList();
        messageView = (FontFitTextView) findViewById(R.id.txvmessageView);

        placeAreaPanel = findViewById(R.id.placeAreaPanel);
        ((Button) findViewById(R.id.btnquoteupd)).setText(AppUtils.getResourceString(R.string.onquote_set_waypoints_label));
        // Restores the last start and end waypoints. Coordinates are rebuilt only when both parts
        // are stored, and unreadable parts become 0.0.
        startAddress = AppUtils.getLoginString("WAYPOINT0");
        endAddress = AppUtils.getLoginString("WAYPOINT6");
        String slat, slon;
        String elat, elon;
        slat = AppUtils.getLoginString("WAYPOINTLAT0");
        slon = AppUtils.getLoginString("WAYPOINTLON0");
        if (slat != "" && slon != "") {
            startCoords = new LatLng(AppUtils.parseDoubleOrDefault(0.0,slat), AppUtils.parseDoubleOrDefault(0.0,slon));
        }
        elat = AppUtils.getLoginString("WAYPOINTLAT6");
        elon = AppUtils.getLoginString("WAYPOINTLON6");
        if (elat != "" && elon != "") {
            endCoords = new LatLng(AppUtils.parseDoubleOrDefault(0.0,elat), AppUtils.parseDoubleOrDefault(0.0,elon));
        }
        // A missing address on either side is replaced by the current position's address in the
        // background.
        if (startAddress.equals("") == true || endAddress.equals("") == true) {
            geocodeCurrentLocation();
        }
        startInput = findViewById(R.id.start_place_text);
        startInput.setHint(AppUtils.getResourceString(R.string.hereonmail_settings_from));
        // The text is set before the watcher is attached, so restoring the saved address does not
        // start a search.
        startInput.setText(startAddress);
        startInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    QuotesHere.this.hideSoftKeyboard(QuotesHere.this.startInput);
                } else {
                    QuotesHere.this.showKeyboard(QuotesHere.this.startInput);
                }
            }
        });
        // Typing two or more characters starts a debounced search for the start field. Shorter
        // text hides the list and brings back the place panel. Clearing the field also clears
        // startAddress, but not startCoords.
        this.startInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (QuotesHere.this.suppressTextWatch) {
                    QuotesHere.this.suppressTextWatch = false;
                    return;
                }
                startQuery = s.toString();
                if (startQuery.equals("")) {
                    startAddress = "";
                }
                if (s.length() >= 2) {
                    QuotesHere.this.suggestionList.setVisibility(View.VISIBLE);
                    placeAreaPanel.setVisibility(View.GONE);
                    final String f = s.toString();
                    searchField = 1;
                    // Search only if the text is unchanged after the delay
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(searchDelayMs);
                            } catch (Exception ignored) {
                            }
                            // Example: typing "Ber" and then "Berl" within one second starts two
                            // threads. Only the one holding "Berl" still matches the field after
                            // its sleep, so a single paid search runs.
                            if (QuotesHere.this.startInput.getText().toString().equals(f) == true) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        QuotesHere.this.searchSuggestions(QuotesHere.this.startInput.getText().toString());
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    if (getIntent().getBooleanExtra("isPlaceAreaShow", true))
                        placeAreaPanel.setVisibility(View.VISIBLE);
                    QuotesHere.this.suggestionList.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                }
            }
        });
        this.endInput = findViewById(R.id.end_place_text);
        this.endInput.setHint(AppUtils.getResourceString(R.string.hereonmail_settings_to));
        this.endInput.setText(endAddress);
        this.endInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    QuotesHere.this.hideSoftKeyboard(QuotesHere.this.endInput);
                } else {
                    QuotesHere.this.showKeyboard(QuotesHere.this.endInput);
                }
            }
        });
        this.endInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (QuotesHere.this.suppressTextWatch) {
                    QuotesHere.this.suppressTextWatch = false;
                    return;
                }
                endQuery = s.toString();
                if (endQuery.equals("")) {
                     endAddress = "";
                }
                if (s.length() >= 2) {
                    QuotesHere.this.suggestionList.setVisibility(View.VISIBLE);
                    placeAreaPanel.setVisibility(View.GONE);
                    final String f = s.toString();
                    // Mirrors the start field's watcher for the end field. Here the comparison
                    // sits inside the try, so an interrupted sleep skips the search.
                    searchField = 2;
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(searchDelayMs);
                                if (QuotesHere.this.endInput.getText().toString().equals(f) == true) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            QuotesHere.this.searchSuggestions(QuotesHere.this.endInput.getText().toString());
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                } else {
                    if (getIntent().getBooleanExtra("isPlaceAreaShow", true))
                        placeAreaPanel.setVisibility(View.VISIBLE);
                    QuotesHere.this.suggestionList.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                }
            }
        });
        if (FareEngine.isStopped) {
            setRequestedOrientation(4);
        } else {
            setRequestedOrientation(14);
        }
        DebugLog.logBreadcrumb("U=Quotes selected");
        // Placed last because it reads FareEngine.tariff and the tariff lists, and it picks the
        // initial selectedTariff.
        setupTariffSpinner();
    }

    /**
     * Applies a spinner choice. It updates FareEngine and the stored areas, forces the search
     * centre to be recomputed and, when a quote is on screen (shown by a visible reset button),
     * reprices it with the new tariff without resetting the speed state.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.selectedTariff = (tarifdata) this.tariffs.get(position);
        FareEngine.selectedAreaRef = this.selectedTariff.area_ref;
        FareEngine.selectedAreaSeq = this.selectedTariff.area_seq;
        AppUtils.setAreas(FareEngine.selectedAreaRef, FareEngine.selectedAreaSeq);
        searchCenter = null;
        onTariffChanged(this.selectedTariff);
        if (findViewById(R.id.resetbutton).getVisibility() == View.VISIBLE) {
            computeQuote(false);
        }
        onTariffsLoaded();
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logBreadcrumb("I=backgroundQuotes");
    }

    /**
     * Shows the HERE privacy dialog once, the first time this screen resumes, and records
     * HEREVERYFIRSTTIME = Y.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AppUtils.getLoginString("HEREVERYFIRSTTIME").equals("Y")) {
            AppUtils.setLoginString("HEREVERYFIRSTTIME", "Y");
            showHereWebsiteDialog();
        }
    }

    /**
     * Starts a quote. Without HERE access it shows the usage costs instead. Otherwise a worker
     * thread saves the waypoints, and a route comes either from the HERE router, on a second
     * thread with results handled on the UI thread, or synchronously from Google directions on the
     * same worker. Success ends in recalculate and failure in showResult(false, reason).
     */
    public void quoteFromXML(View view) {
        if (!hasHereAccess()) {
            showUsageCosts();
            return;
        }
        // The progress dialog is created once and then reused for later quotes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.calculating_quote));
        new Thread(new Runnable() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                QuotesHere.this.progressDialog.show();
                            } catch (Exception ignored) { }
                        }
                    });
                    LatLng origin;
                    // The saved start is used when set with a non-zero longitude. Otherwise the
                    // last known location becomes the origin and is written back to startCoords.
                    // If no location is known the exception reaches the outer catch, which shows a
                    // failed result.
                    if (startCoords != null && startCoords.longitude != 0.0 && startCoords.longitude != 0.0) {
                        origin = new LatLng(startCoords.latitude, startCoords.longitude);
                    } else {
                        origin = new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
                        startCoords = origin;
                    }
                    LatLng destination;
                    if (endCoords != null && endCoords.longitude != 0.0 && endCoords.longitude != 0.0) {
                        destination = new LatLng(endCoords.latitude, endCoords.longitude);
                    } else {
                        destination = new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
                        endCoords = destination;
                    }
                    // The resolved coordinates are stored as waypoints 0 and 6, and the waypoint
                    // counters are reset to 0.
                    AppUtils.setLoginString("WAYPOINTLAT0", "" + origin.latitude);
                    AppUtils.setLoginString("WAYPOINTLON0", "" + origin.longitude);
                    AppUtils.setLoginString("WAYPOINTLAT6", "" + destination.latitude);
                    AppUtils.setLoginString("WAYPOINTLON6", "" + destination.longitude);
                    AppUtils.setLoginString("WAYPOINT", "0");
                    AppUtils.setLoginString("WAYPOINTCONSUMED", "0");
                    if (!startAddress.equals("")) {
                        AppUtils.setLoginString("WAYPOINT0", startAddress);
                    }
                    if (!endAddress.equals("")) {
                        AppUtils.setLoginString("WAYPOINT6", endAddress);
                    }
                    // Fills a still-empty address from the current position, which matters when a
                    // coordinate came from the fallback above.
                    geocodeCurrentLocation();
                    if (AppUtils.isHereRoutingEnabled()) {
                        // Requests the route summary, polyline and tolls for taxi mode. Spaces are
                        // encoded later as %20, and no other escaping is applied.
                        String routeUrl = AppUtils.getHereRouterUrl() + "?origin=" + origin.latitude + "," + origin.longitude
                                + "&destination=" + destination.latitude + "," + destination.longitude
                                + "&return=tolls,summary,polyline"
                                + "&transportMode=taxi"
                                + "&apikey=" + AppUtils.getHereRestApiKey();
                        new Thread() {
                            @Override
                            public void run() {
                                String requestUrl = routeUrl.replaceAll(" ", "%20");
                                boolean failed = true;
                                Exception error = null;
                                String response = null;
                                try {
                                    URL url = new URL(requestUrl);
                                    try {
                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        // Ten-second connect and read timeouts. A status of 400 or
                                        // above reads the error body, which then has no "routes"
                                        // array and is handled as a failed request.
                                        connection.setConnectTimeout(10000);
                                        connection.setReadTimeout(10000);
                                        InputStream stream = connection.getResponseCode() >= 400
                                                ? connection.getErrorStream() : connection.getInputStream();
                                        response = AppUtils.readStream(new BufferedInputStream(stream));
                                        failed = false;
                                    } catch (Exception e) {
                                        error = e;
                                        response = "";
                                    }
                                } catch (Exception e) {
                                    error = e;
                                }
                                final String responseText = response;
                                final boolean requestFailed = failed;
                                final Exception requestError = error;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A missing or unreadable routes array, or a failed
                                        // request, falls through to the failure branch at the end
                                        // of this task.
                                        JSONArray routes = AppUtils.getJsonArray("routes", responseText);
                                        if (!requestFailed && routes != null) {
                                            // The routing call is charged only when routes came
                                            // back. The stored cost is divided by 1000.
                                            double cost = AppUtils.parseDoubleOrDefault(0.0, AppUtils.getLoginString("ROUTINGTAXI")) / 1000.0;
                                            deductHereCredit(cost);
                                            // The destination is stored for the navigation buttons
                                            // before the route is parsed.
                                            AppUtils.setLoginString("QUOTESTOLAT", "" + destination.latitude);
                                            AppUtils.setLoginString("QUOTESTOLON", "" + destination.longitude);
                                            JSONObject section;
                                            String duration;
                                            String length;
                                            String polyline;
                                            String tollTotal;
                                            try {
                                                // Only the first section of the first route is used.
                                                // If it cannot be read the handler shows a failed
                                                // result and returns.
                                                section = AppUtils.getJsonObject(AppUtils.parseJsonArray(AppUtils.getJsonObject(routes, 0).get("sections").toString()), 0);
                                                JSONObject summary = AppUtils.parseJsonObject(section.get("summary").toString());
                                                duration = AppUtils.getJsonStringOrEmpty("duration", summary);
                                                length = AppUtils.getJsonStringOrEmpty("length", summary);
                                                polyline = AppUtils.getJsonStringOrEmpty("polyline", section);
                                                tollTotal = "";
                                            } catch (Exception e) {
                                                QuotesHere.this.showResult(false, e.getLocalizedMessage());
                                                return;
                                            }
                                            try {
                                                // Tolls are read separately, so a toll parsing
                                                // failure only leaves tollTotal as it was and the
                                                // quote goes on. The toll call is charged whenever
                                                // the section has a tolls entry.
                                                String tolls = AppUtils.getJsonStringOrEmpty("tolls", section);
                                                if (!tolls.equals("")) {
                                                    double tollCost = AppUtils.parseDoubleOrDefault(0.0, AppUtils.getLoginString("TOLL")) / 1000.0;
                                                    deductHereCredit(tollCost);
                                                    JSONArray tollArray = AppUtils.parseJsonArray(tolls);
                                                    double tollSum = 0.0;
                                                    tollTotal = "";
                                                    // Adds the price value of the first fare of each
                                                    // toll. For example tolls of 2.5 and 1.2 give
                                                    // tollTotal "3.7". Unreadable values count as 0.0.
                                                    for (int i = 0; i < tollArray.length(); i++) {
                                                        tollTotal = AppUtils.getJsonStringOrEmpty("value",
                                                                AppUtils.parseJsonObject(AppUtils.getJsonObject(AppUtils.parseJsonArray(AppUtils.getJsonObject(tollArray, i).get("fares")
                                                                .toString()), 0).get("price").toString()));
                                                        tollSum += AppUtils.parseDoubleOrDefault(0.0, tollTotal);
                                                    }
                                                    tollTotal = "" + tollSum;
                                                } else {
                                                    tollTotal = "";
                                                }
                                            } catch (Exception ignored) { }
                                            try {
                                                AppUtils.setLoginString("TOLLLASTCALCULATION", tollTotal);
                                                // Length and duration come in as the router's
                                                // integer strings. A missing value becomes 0, and a
                                                // duration of 0 later makes hourlyRate 999.
                                                FareEngine.routeDistance = AppUtils.parseIntOrDefault(0, length);
                                                FareEngine.routeDuration = AppUtils.parseIntOrDefault(0, duration);
                                                // The route points are replaced with the decoded
                                                // polyline before pricing, because drawRoute and the
                                                // main activity's line read FareEngine.routePoints.
                                                List points = PolylineDecoder.decode(polyline);
                                                FareEngine.routePoints.clear();
                                                for (PolylineDecoder.Point point : (List<PolylineDecoder.Point>) points) {
                                                    LatLng location = new LatLng(point.lat, point.lng);
                                                    FareEngine.routePoints.add(location);
                                                }
                                                // The toll panel is shown only when a toll total was
                                                // found. It hides the toll note and shows the summed
                                                // cost.
                                                View tollPanel = QuotesHere.this.findViewById(R.id.tollpanel);
                                                if (!tollTotal.equals("")) {
                                                    tollPanel.setVisibility(View.VISIBLE);
                                                    TextView tollText = (TextView) QuotesHere.this.findViewById(R.id.txttollcost);
                                                    View tollNote = (TextView) QuotesHere.this.findViewById(R.id.txttollnote);
                                                    double tollValue = AppUtils.parseDoubleOrDefault(0.0, tollTotal);
                                                    tollText.setText(AppUtils.getResourceString(R.string.lbl_toll_cost) + " "
                                                            + AppUtils.moneyFormat.format(tollValue));
                                                    tollNote.setVisibility(View.GONE);
                                                } else {
                                                    tollPanel.setVisibility(View.GONE);
                                                }
                                                // Any exception from storing the route, decoding it
                                                // or pricing it is ignored here, so the progress
                                                // dialog may stay open.
                                                QuotesHere.this.recalculate();
                                            } catch (Exception ignored) { }
                                            return;
                                        }
                                        try {
                                            AppUtils.getActivity();
                                            AltaVoActivity.quoteText = AppUtils.getResourceString(R.string.calculation_problem);
                                            AppUtils.getActivity();
                                            AltaVoActivity.quoteTimeDistanceText = AppUtils.getResourceString(R.string.calculation_problem);
                                            AppUtils.getActivity();
                                            AltaVoActivity.quoteTotalText = AppUtils.getResourceString(R.string.calculation_problem);
                                        } catch (Exception ignored) { }
                                        String problem = AppUtils.getResourceString(R.string.calculation_problem);
                                        // The reason is the exception text when the request threw,
                                        // otherwise the generic problem text, which showResult
                                        // does not repeat.
                                        String reason = requestError != null ? requestError.getLocalizedMessage() : problem;
                                        QuotesHere.this.showResult(false, reason);
                                    }
                                });
                            }
                        }.start();
                    } else {
                        // Google directions fallback, used when HERE routing is off. It runs
                        // synchronously on the worker thread, so recalculate below also runs off
                        // the UI thread.
                        String directionsQuery = AppUtils.getDirectionsUrl() + "?origin=" + origin.latitude + "," + origin.longitude
                                + "&destination=" + destination.latitude + "," + destination.longitude;
                        String directionsUrl = directionsQuery + "&key="
                                + QuotesHere.this.getResources().getString(R.string.google_maps_key);
                        AppUtils.getActivity();
                        String response = AppUtils.httpGet(directionsUrl);
                        AppUtils.getActivity();
                        // parseDirections fills AltaVoActivity.directionsStatus and
                        // directionsRoute. The statuses ZERO_RESULTS and OVER_QUERY_LIMIT are
                        // turned into failures with that status as the reason.
                        boolean success = AltaVoActivity.parseDirections(response);
                        String reason = "";
                        if (success) {
                            AppUtils.getActivity();
                            if (AltaVoActivity.directionsStatus.equals("ZERO_RESULTS")) {
                                success = false;
                                reason = "ZERO_RESULTS";
                            }
                        }
                        if (success) {
                            AppUtils.getActivity();
                            if (AltaVoActivity.directionsStatus.equals("OVER_QUERY_LIMIT")) {
                                success = false;
                                reason = "OVER_QUERY_LIMIT";
                            }
                        }
                        DebugLog.logBreadcrumb("U=QUOTE calc->" + directionsQuery + " Success=->" + success + " " + reason);
                        if (success) {
                            AppUtils.setLoginString("QUOTESTOLAT", "" + destination.latitude);
                            AppUtils.setLoginString("QUOTESTOLON", "" + destination.longitude);
                        }
                        if (success) {
                            // The point list is emptied before applyDirectionsRoute fills it from
                            // the parsed route.
                            FareEngine.routePoints.clear();
                            AppUtils.getActivity();
                            AppUtils.getActivity();
                            AltaVoActivity.applyDirectionsRoute(AltaVoActivity.directionsRoute);
                            // A new Google route drops the per-quote discount, so computeQuote
                            // starts again from the default.
                            AppUtils.removePref("FLATRATEDISCOUNTAPPLIED");
                            QuotesHere.this.recalculate();
                        } else {
                            AppUtils.getActivity();
                            AltaVoActivity.quoteText = AppUtils.getResourceString(R.string.calculation_problem);
                            AppUtils.getActivity();
                            AltaVoActivity.quoteTimeDistanceText = AppUtils.getResourceString(R.string.calculation_problem);
                            AppUtils.getActivity();
                            AltaVoActivity.quoteTotalText = AppUtils.getResourceString(R.string.calculation_problem);
                            final String failReason = reason;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        QuotesHere.this.showResult(false, failReason);
                                    } catch (Exception ignored) { }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception on the worker thread, such as a missing location, sets the
                    // problem texts in AltaVoActivity and shows the exception message as the
                    // failure reason.
                    AppUtils.getActivity();
                    AltaVoActivity.quoteText = AppUtils.getResourceString(R.string.calculation_problem);
                    AppUtils.getActivity();
                    AltaVoActivity.quoteTimeDistanceText = AppUtils.getResourceString(R.string.calculation_problem);
                    AppUtils.getActivity();
                    AltaVoActivity.quoteTotalText = AppUtils.getResourceString(R.string.calculation_problem);
                    final String message = e.getLocalizedMessage();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                QuotesHere.this.showResult(false, message);
                            } catch (Exception ignored) { }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Clears the saved waypoints and the drawn route, then recreates the activity so every field
     * starts empty.
     */
    public void resetClick(View view) {
        QuotesGoogle.clearWaypoints();
        clearRoute();
        recreate();
    }

    /**
     * Shows the toll explanation with a single OK button and styles the buttons only when the
     * dialog was shown.
     */
    public void tollhelp(View view) {
        String s = AppUtils.getResourceString(R.string.header_explain);
        TextView texto = AppUtils.createLabelView(s);
        AlertDialog.Builder builder = new AlertDialog.Builder(QuotesHere.this);
        builder.setCustomTitle(texto);
        builder.setMessage(AppUtils.getResourceString(R.string.toll_help_advise));
        builder.setCancelable(true);
        builder.setPositiveButton(" ✅ ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
            AppUtils.styleAppCompatDialogButtons(dialog);
        }
    }

    /**
     * Sets AUTOMATICSTARTOFTRIP and opens AltaVoActivity. On first use an explanation comes first,
     * and both of its buttons continue to the trip, while cancelling does not.
     */
    public void tripClick(View view) {
        if (AppUtils.getLoginString("TRIPHELPALREADYSHOWN").equals("Y") == false) {
            String s = AppUtils.getResourceString(R.string.header_explain);
            TextView texto = AppUtils.createLabelView(s);
            AlertDialog.Builder builder = new AlertDialog.Builder(QuotesHere.this);
            builder.setCustomTitle(texto);
            builder.setMessage(AppUtils.getResourceString(R.string.trip_starts_advise));
            builder.setCancelable(true);
            builder.setPositiveButton("✅", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                    new ActivityNavigator(QuotesHere.this).startActivityWithTripData(AltaVoActivity.class, null);
                }
            });
            builder.setNeutralButton(AppUtils.getResourceString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("TRIPHELPALREADYSHOWN", "Y");
                    AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                    new ActivityNavigator(QuotesHere.this).startActivityWithTripData(AltaVoActivity.class, null);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            if (!isFinishing()) {
                dialog.show();
            }
            AppUtils.styleAppCompatDialogButtons(dialog);
            return;
        }
        AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
        new ActivityNavigator(this).startActivityWithTripData(AltaVoActivity.class, null);
    }

    /**
     * Shows the top popup menu with translated titles and sends each choice to onOptionsMenuItem.
     */
    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.top_menu) {
                ImageView topmenu = QuotesHere.this.findViewById(R.id.top_menu);
                PopupMenu popup = new PopupMenu(MyApp.getCurrentActivity(), topmenu);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.here_menu, popup.getMenu());
                Menu menu = popup.getMenu();
                menu.findItem(R.id.menu_enter_here_credentials).setTitle(AppUtils.getResourceString(R.string.btn_enter_here_keys));
                menu.findItem(R.id.menu_here_prices).setTitle(AppUtils.getResourceString(R.string.titulo_here));
                menu.findItem(R.id.menu_buy_here_package).setTitle(AppUtils.getResourceString(R.string.here_usage_costs));
                //Fare discount
                MenuItem mnu = menu.findItem(R.id.menu_here_tarifdiscount);
                mnu.setVisible(true);
                String title = AppUtils.getResourceString(R.string.lbl_flat_rate_tariffdiscount);
                int tariffdiscountdefault = AppUtils.parseIntOrDefault(0,AppUtils.getLoginString("FLATRATEDISCOUNTDEFAULT"));
                // The title shows the stored default with its sign flipped, for example a stored
                // 10 appears as "(-10%)" and a stored -5 as "(5%)".
                title += " (" + (tariffdiscountdefault > 0 ? "-"+ tariffdiscountdefault : ""+ Math.abs(tariffdiscountdefault)) + "%)";
                mnu.setTitle(title);

                popup.show();
                // The listener is attached right after show, so a selection made from the shown
                // menu reaches it.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return QuotesHere.this.onOptionsMenuItem(item);
                    }
                });
            }
        }
    }

}
