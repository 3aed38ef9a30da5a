/*
 * Lets the user pick an origin, up to five stops and a destination through Places autocomplete
 * fields, fetches a route for them on a worker thread, prices it against a selectable tariff area,
 * and shows the quote, the route line and the navigation and trip buttons. Entered places persist
 * in AppUtils login strings under WAYPOINT0 to WAYPOINT6, with matching WAYPOINTLAT and
 * WAYPOINTLON keys and a WAYPOINT stop count, and onCreate rebuilds the form from them. A quote
 * runs fetchQuote, then AltaVoActivity.parseDirections and decodeRoutePoints, then calculateQuote,
 * which posts showResult and drawRoute to the UI thread. Route points, distance, duration and the
 * chosen tariff travel through static FareEngine fields, and the quote texts through static
 * AltaVoActivity fields, so other screens read what this one writes. setupAreaSpinner must have
 * set area, and onMapReady must have set map, before a quote is drawn, because calculateQuote and
 * drawRoute dereference both.
 */
package com.altavo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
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
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.PlaceAutocomplete;
import com.google.android.libraries.places.widget.PlaceAutocompleteActivity;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own selection listener for the tariff area spinner and as the map-ready callback
 * requested in onCreate, so both callbacks land on methods of this class.
 */
public class QuotesGoogle extends AppCompatActivity implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {
    /**
     * Null until onMapReady runs; drawRoute calls addMarker and addPolyline on it, so a route can
     * only be drawn after the map callback has arrived.
     */
    private GoogleMap map = null;
    /**
     * Both markers are static, so they outlive a single instance of this screen; drawRoute removes
     * any existing pair before adding fresh ones, and calculateQuote moves them and refreshes
     * their titles after each quote.
     */
    private static Marker originMarker;
    private static Marker destinationMarker;
    /**
     * Rebuilt on every drawRoute call; it collects the decoded route points in order before being
     * turned into the single visible polyline.
     */
    PolylineOptions routeOptions = null;
    Polyline routeLine = null;
    /**
     * Raw list of every Polyline this screen has added, including the one calculateQuote adds to
     * the map of AppUtils.getActivity(); drawRoute and clearResults remove each entry from its map
     * before emptying the list, so nothing is left behind on either map.
     */
    ArrayList routeLines = new ArrayList();
    /**
     * True when the percentage in effect for the last quote is non-zero; showResult picks the cost
     * label color from it and calculateQuote appends the signed percentage to the cost text.
     */
    boolean discountApplied = false;

    /**
     * Stays false until the destination field's first layout pass, so the text watchers ignore the
     * saved addresses that onCreate writes into the fields; moveWaypoint also sets it false for
     * the duration of a text swap.
     */
    boolean autocompleteReady = false;
    /**
     * Limits the icon tinting and clear-button hiding in the global layout listener to a single
     * run, although that listener fires on every layout pass.
     */
    boolean colorsApplied = false;

    /**
     * Looked up lazily by setupAreaSpinner, which registers this activity as its selection
     * listener only the first time.
     */
    Spinner areaSpinner = null;
    /**
     * Tariff area the quote is priced with; setupAreaSpinner picks the first sorted entry while it
     * is null and onItemSelected replaces it. calculateQuote, drawRoute and showResult read its
     * fields directly, so it must be set before any quote.
     */
    tarifdata area = null;
    /**
     * Sorted tarifdata entries in exactly the order of the spinner labels, so a spinner position
     * indexes this list directly.
     */
    ArrayList areas = null;

    /**
     * Request code compared in onActivityResult; only results carrying 100 are inspected there.
     */
    int autocompleteRequestCode = 100;
    /**
     * One autocomplete fragment per row from the layout: origin, stops one to five, destination.
     * moveWaypoint reaches them through a list in this same order, and updateBounds sets the
     * search bias on all seven.
     */
    AutocompleteSupportFragment originFragment = null;
    AutocompleteSupportFragment stop1Fragment = null;
    AutocompleteSupportFragment stop2Fragment = null;
    AutocompleteSupportFragment stop3Fragment = null;
    AutocompleteSupportFragment stop4Fragment = null;
    AutocompleteSupportFragment stop5Fragment = null;
    AutocompleteSupportFragment destinationFragment = null;

    /**
     * These are not consulted on an area change, which recalculates while a result is shown.
     */
    int pendingFrom = -1;
    int pendingTo = -1;
    TextView quoteView = null;
    /**
     * Mirrors the FIXEDFAREONNEXTTRIP login string, checked meaning Y; calculateQuote writes its
     * state back with every quote as well as on each toggle.
     */
    SwitchMaterial fixedFareSwitch = null;
    /**
     * Formatted address per row, empty when the row has no place yet. These mirror WAYPOINT0 to
     * WAYPOINT6: onCreate loads them, place selection saves them when a street number is present,
     * and fetchQuote saves them again.
     */
    String originAddress = "";
    String stop1Address = "";
    String stop2Address = "";
    String stop3Address = "";
    String stop4Address = "";
    String stop5Address = "";
    String destinationAddress = "";

    /**
     * Coordinates per row, null meaning unset. fetchQuote substitutes the last known device
     * location for a null or zero-longitude origin or destination, and skips any stop that is null
     * or has a zero coordinate.
     */
    LatLng originLatLng = null;
    LatLng stop1LatLng = null;
    LatLng stop2LatLng = null;
    LatLng stop3LatLng = null;
    LatLng stop4LatLng = null;
    LatLng stop5LatLng = null;
    LatLng destinationLatLng = null;

    /**
     * Result texts built by calculateQuote and read back by showResult when it fills the cost,
     * distance and duration labels.
     */
    String distanceText = "";
    String durationText = "";
    String costText = "";
    /**
     * Route speed in km/h, truncated to an integer, from distance in meters over duration in
     * seconds; 999 marks a zero duration. showResult prints it only below 200 and shows the speed
     * row only up to 200.
     */
    int speed = 0;
    /**
     * True when the area has no time unit and its slow speed value is exactly 1; speedLimit is
     * then forced to the measured route speed.
     */
    boolean slowArea = false;
    /**
     * Decides whether showResult adds the speed adjust row; recomputed on each fresh route from
     * the area's time unit or slow surcharge and AppUtils.isSlowRelevantAllowed.
     */
    boolean hasSpeedRow = false;
    int speedLimit = 0;
    /**
     * Upper bound for speedAdjust: the plus button shows only while speedAdjust is below it, and
     * it is 160 for areas measured in K and 100 otherwise.
     */
    int speedCap = 0;
    /**
     * Speed passed to AltaVoActivity.calculateFare. A fresh route with a speed row resets it to
     * the measured speed; the plus and minus buttons change it by one, and calculateQuote(false)
     * turns it back into a duration. Without a speed row it keeps whatever value it last had.
     */
    int speedAdjust = 0;
    /**
     * Lower bound for speedAdjust: the minus button shows only while speedAdjust is above it, and
     * it is 6 for K areas and 4 otherwise.
     */
    int speedStep = 0;
    /**
     * True after pricing a freshly fetched route through calculateTimeQuote, false after any
     * re-pricing; showResult prints the speed line only when it is true.
     */
    boolean useTimeQuote = false;
    /**
     * Unit label taken from the area's measuring unit, K giving the km resource text and anything
     * else the miles resource text.
     */
    String speedUnit = "";
    /**
     * Route length in meters, captured before any mile conversion; the flat-rate menu restores
     * FareEngine.routeDistance from it, and re-pricing divides it by the adjusted speed to get a
     * duration.
     */
    double distance = 0;

    /**
     * Navigation chooser built by chooseNavigation; each option handler dismisses it after opening
     * the waypoint list.
     */
    AlertDialog navigationDialog;

    /**
     * Created on the first fetchQuote and reused for later ones; showResult dismisses it whether
     * the quote succeeded or failed.
     */
    ProgressDialog progressDialog = null;

    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;
    ImageView backButton;

    double ratio = 0.3;

    /**
     * Builds the popup menu afresh on each click, making the API key entry, key help and flat-rate
     * items visible; the chosen item is handled by onMenuAction.
     */
    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.menuButton) {
                ImageView mMenu = findViewById(R.id.menuButton);
                PopupMenu mPopupMenu = new PopupMenu(MyApp.getCurrentActivity(), mMenu);
                mPopupMenu.getMenuInflater().inflate(R.menu.menu_loggedmain, mPopupMenu.getMenu());
                Menu menu = mPopupMenu.getMenu();

                MenuItem googlekey=menu.findItem(R.id.googlekey);
                googlekey.setVisible(true);
                googlekey.setTitle(AppUtils.getResourceString(R.string.googleapikey));

                MenuItem getkey=menu.findItem(R.id.getkey);
                getkey.setVisible(true);
                getkey.setTitle(AppUtils.getResourceString(R.string.obtaingoogleapikey));

                MenuItem modifyflatrate=menu.findItem(R.id.modifyflatrate);
                modifyflatrate.setVisible(true);
                String modifyflatrateLabel=AppUtils.getResourceString(R.string.modifyflatrate);
                // The stored default is positive for a discount, so the label flips the sign: a
                // stored 10 shows (-10%), a stored -5 shows (5%), and an unparsable value counts
                // as 0 and shows (0%).
                int discount=AppUtils.parseIntOrDefault(0, AppUtils.getLoginString("FLATRATEDISCOUNTDEFAULT"));
                String discountlabel="";
                if (discount>0) discountlabel="-"+discount; else discountlabel=""+Math.abs(discount);
                modifyflatrate.setTitle(modifyflatrateLabel+" ("+discountlabel+"%)");

                mPopupMenu.show();
                mPopupMenu.setOnMenuItemClickListener(item -> onMenuAction(item));
            }
        }
    }

    /**
     * Emptying the origin field after setup resets the origin to the last known device location,
     * drops the saved address text and clears the shown result. With no known location, or while
     * the field still has text, nothing changes.
     */
    private TextWatcher originWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (autocompleteReady == false) return;
            if (s.toString().equals("") == true && AppUtils.previousLocation != null) {
                originLatLng = new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
                originAddress = "";
                clearResults();
            }
        }
    };
    /**
     * Emptying the destination resets it to the device location, or to null when
     * AppUtils.isSwissTariff() is true, in which case fetchQuote abandons the quote. It does
     * nothing at all while no device location is known.
     */
    private TextWatcher destinationWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (autocompleteReady == false) return;
            if (AppUtils.previousLocation == null) return;
            if (s.toString().equals(""))    {
                destinationLatLng = new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
                if (AppUtils.isSwissTariff()) destinationLatLng=null;
                destinationAddress = "";
                clearResults();
            }
        }
    };
    /**
     * Emptying stop one forgets its coordinates and address and clears the shown result; its
     * stored WAYPOINT1 strings stay until the next quote or a removal overwrites them.
     */
    private TextWatcher stop1Watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (autocompleteReady == false) return;
            if (s.toString().equals(""))    {
                stop1LatLng=null;
                stop1Address = "";
                clearResults();
            }
        }
    };
    /**
     * Same handling as stop one, applied to stop two's fields.
     */
    private TextWatcher stop2Watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (autocompleteReady == false) return;
            if (s.toString().equals(""))    {
                stop2LatLng=null;
                stop2Address = "";
                clearResults();
            }
        }
    };

    /**
     * Same handling as stop one, applied to stop three's fields.
     */
    private TextWatcher stop3Watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (autocompleteReady == false) return;
            if (s.toString().equals(""))    {
                stop3LatLng=null;
                stop3Address = "";
                clearResults();
            }
        }
    };

    /**
     * Same handling as stop one, applied to stop four's fields.
     */
    private TextWatcher stop4Watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (autocompleteReady == false) return;
            if (s.toString().equals(""))    {
                stop4LatLng=null;
                stop4Address = "";
                clearResults();
            }
        }
    };

    /**
     * Same handling as stop one, applied to stop five's fields.
     */
    private TextWatcher stop5Watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (autocompleteReady == false) return;
            if (s.toString().equals(""))    {
                stop5LatLng=null;
                stop5Address = "";
                clearResults();
            }
        }
    };


    /**
     * Builds the screen from stored state: menu and buttons, the fixed-fare switch, Places and the
     * seven autocomplete fields restored from the WAYPOINT strings, the visible stop rows from the
     * stored count, and the area spinner. The watchers stay inert until the first layout pass sets
     * autocompleteReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotegoogle);

        //menuButton
        ImageView mMenu = findViewById(R.id.menuButton);
        mMenu.setImageDrawable(getDrawable(R.drawable.ic_menu_black_24dp));
        mMenu.setVisibility(View.VISIBLE);
        mMenu.setOnClickListener(new MenuClickListener());

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady; until then the map field stays null.
        mapFragment.getMapAsync(QuotesGoogle.this);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View navigationButton = findViewById(R.id.navigationbutton);
        navigationButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press forgets the saved navigation choice and then fires the normal
                // click, so chooseNavigation shows its chooser again instead of reusing the old
                // choice.
                AppUtils.removePref("NAVIGATIONOPTION");
                navigationButton.performClick();
                return true;
            }
        });

        MTextView waypointLabel=(MTextView)findViewById(R.id.waypointLabel);
        waypointLabel.setText(AppUtils.getResourceString(R.string.waypoint));


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Rotation stays locked unless AppUtils allows it and FareEngine reports that it is
        // stopped.
        if (AppUtils.isRotationAllowed()==false) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else {
            if (FareEngine.isStopped) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        // Records this screen as the preferred fare calculator in the login strings.
        AppUtils.setLoginString("PREFERREDFARECALCULATOR","GOOGLE");

        fixedFareSwitch = (SwitchMaterial)findViewById(R.id.fixedFareSwitch);
        fixedFareSwitch.setText(AppUtils.getResourceString(R.string.fixedfareonnexttrip));
        String fixedfare = AppUtils.getLoginString("FIXEDFAREONNEXTTRIP");
        fixedFareSwitch.setChecked(fixedfare.equals("Y"));
        fixedFareSwitch.setEnabled(true);
        fixedFareSwitch.setText(AppUtils.getResourceString(R.string.fixedfareonnexttrip));
        fixedFareSwitch.setAlpha(1);
        // Each toggle stores the choice and marks the quote as updated, then shows an explanation
        // every time until the user taps the neutral button, which stores
        // FIXEDFAREONNEXTTRIPEXPLAIN as Y.
        fixedFareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton aView, boolean isChecked) {
                AppUtils.setLoginString("FIXEDFAREONNEXTTRIP", isChecked ? "Y":"N");
                AppUtils.setLoginString("QUOTEUPDATED", isChecked ? "Y":"N");
                String fixedfareExplain = AppUtils.getLoginString("FIXEDFAREONNEXTTRIPEXPLAIN");
                if (fixedfareExplain.equals("Y")) return;
                TextView message=AppUtils.createLabelView("Google API");
                AlertDialog.Builder dlgAlertInfo = new AlertDialog.Builder(MyApp.getCurrentActivity());
                dlgAlertInfo.setCustomTitle(message);
                dlgAlertInfo.setMessage(AppUtils.getResourceString(R.string.fixedfareonnexttripexplain)).setCancelable(true);
                dlgAlertInfo.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dlgAlertInfo.setNeutralButton(AppUtils.getResourceString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.setLoginString("FIXEDFAREONNEXTTRIPEXPLAIN", "Y");
                    }
                });
                AlertDialog alertInfo = dlgAlertInfo.create();
                alertInfo.setCanceledOnTouchOutside(true);
                if (isFinishing() == false) {
                    alertInfo.show();
                }
                AppUtils.styleAppCompatDialogButtons(alertInfo);
            }
        });

        View navigationAndTripButton=findViewById(R.id.navigationandtripbutton);
        navigationAndTripButton.setAlpha(1f);
        View tripButton=findViewById(R.id.tripbutton);
        tripButton.setAlpha(1f);

        // Places must be initialised with the key before the autocomplete fragments search; a key
        // entered from the menu takes effect through recreate, which runs this line again.
        Places.initializeWithNewPlacesApiEnabled(getApplicationContext(), AppUtils.getGoogleApiKey2());

        originFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_originfragment);
        originFragment.setHint(AppUtils.getResourceString(R.string.pdestination));
        stop1Fragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_stop1fragment);
        stop2Fragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_stop2fragment);
        stop3Fragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_stop3fragment);
        stop4Fragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_stop4fragment);
        stop5Fragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_stop5fragment);
        destinationFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_destinationfragment);
        destinationFragment.setHint(AppUtils.isSwissTariff()?"":AppUtils.getResourceString(R.string.destinationlabel));

        // Each fragment requests the location and address components as well as the formatted
        // address, because the place listeners read getLocation and hasStreetNumber inspects the
        // components.
        originFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        stop1Fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        stop2Fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        stop3Fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        stop4Fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        stop5Fragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));
        destinationFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.DISPLAY_NAME, Place.Field.LOCATION));

        // Setting the restored text does not yet trigger the watchers' clearing logic, because
        // autocompleteReady is still false at this point.
        originFragment.setText(AppUtils.getLoginString("WAYPOINT0"));
        stop1Fragment.setText(AppUtils.getLoginString("WAYPOINT1"));
        stop2Fragment.setText(AppUtils.getLoginString("WAYPOINT2"));
        stop3Fragment.setText(AppUtils.getLoginString("WAYPOINT3"));
        stop4Fragment.setText(AppUtils.getLoginString("WAYPOINT4"));
        stop5Fragment.setText(AppUtils.getLoginString("WAYPOINT5"));
        destinationFragment.setText(AppUtils.getLoginString("WAYPOINT6"));

        // Addresses mirror the restored field text; an empty string leaves that row without an
        // address.
        originAddress=AppUtils.getLoginString("WAYPOINT0");
        stop1Address=AppUtils.getLoginString("WAYPOINT1");
        stop2Address=AppUtils.getLoginString("WAYPOINT2");
        stop3Address=AppUtils.getLoginString("WAYPOINT3");
        stop4Address=AppUtils.getLoginString("WAYPOINT4");
        stop5Address=AppUtils.getLoginString("WAYPOINT5");
        destinationAddress=AppUtils.getLoginString("WAYPOINT6");

        // Coordinates come back as strings; parseDoubleOrDefault turns an unparsable part into
        // 0.0, which fetchQuote later treats as missing for origin and destination.
        String lastOriginLatLng=AppUtils.getLoginString("WAYPOINTLAT0");
        String lastOriginLatLon=AppUtils.getLoginString("WAYPOINTLON0");
        if (lastOriginLatLng!="" && lastOriginLatLon!="") originLatLng=new LatLng(AppUtils.parseDoubleOrDefault(0.0, lastOriginLatLng), AppUtils.parseDoubleOrDefault(0.0, lastOriginLatLon));

        String lastStop1LatLng=AppUtils.getLoginString("WAYPOINTLAT1");
        String lastStop1LatLon=AppUtils.getLoginString("WAYPOINTLON1");
        if (lastStop1LatLng!="" && lastStop1LatLon!="") stop1LatLng=new LatLng(AppUtils.parseDoubleOrDefault(0.0, lastStop1LatLng), AppUtils.parseDoubleOrDefault(0.0, lastStop1LatLon));

        String lastStop2LatLng=AppUtils.getLoginString("WAYPOINTLAT2");
        String lastStop2LatLon=AppUtils.getLoginString("WAYPOINTLON2");
        if (lastStop2LatLng!="" && lastStop2LatLon!="") stop2LatLng=new LatLng(AppUtils.parseDoubleOrDefault(0.0, lastStop2LatLng), AppUtils.parseDoubleOrDefault(0.0, lastStop2LatLon));

        String lastStop3LatLng=AppUtils.getLoginString("WAYPOINTLAT3");
        String lastStop3LatLon=AppUtils.getLoginString("WAYPOINTLON3");
        if (lastStop3LatLng!="" && lastStop3LatLon!="") stop3LatLng=new LatLng(AppUtils.parseDoubleOrDefault(0.0, lastStop3LatLng), AppUtils.parseDoubleOrDefault(0.0, lastStop3LatLon));

        String lastStop4LatLng=AppUtils.getLoginString("WAYPOINTLAT4");
        String lastStop4LatLon=AppUtils.getLoginString("WAYPOINTLON4");
        if (lastStop4LatLng!="" && lastStop4LatLon!="") stop4LatLng=new LatLng(AppUtils.parseDoubleOrDefault(0.0, lastStop4LatLng), AppUtils.parseDoubleOrDefault(0.0, lastStop4LatLon));

        String lastStop5LatLng=AppUtils.getLoginString("WAYPOINTLAT5");
        String lastStop5LatLon=AppUtils.getLoginString("WAYPOINTLON5");
        if (lastStop5LatLng!="" && lastStop5LatLon!="") stop5LatLng=new LatLng(AppUtils.parseDoubleOrDefault(0.0, lastStop5LatLng), AppUtils.parseDoubleOrDefault(0.0, lastStop5LatLon));

        String lastDestinationLatLng=AppUtils.getLoginString("WAYPOINTLAT6");
        String lastDestinationLatLon=AppUtils.getLoginString("WAYPOINTLON6");
        if (lastDestinationLatLng!="" && lastDestinationLatLon!="") destinationLatLng=new LatLng(AppUtils.parseDoubleOrDefault(0.0, lastDestinationLatLng), AppUtils.parseDoubleOrDefault(0.0, lastDestinationLatLon));

        // An empty origin, unless AppUtils.isSwissTariff() is true, or an empty destination is
        // filled from the device location by a background reverse geocode.
        if ((originAddress.equals("")==true && AppUtils.isSwissTariff()==false) || destinationAddress.equals("")==true) {
            fillCurrentLocationAddress();
        }

        // The stored stop count decides how many stop rows start visible: a count of 2 shows rows
        // one and two and hides three to five. An unparsable count is treated as 0, showing no
        // stop rows.
        int waypoints=AppUtils.parseIntOrDefault(0, AppUtils.getLoginString("WAYPOINT"));
        View originLayout = findViewById(R.id.originLayout);
        originLayout.setVisibility(View.VISIBLE);
        View destinationLayout = findViewById(R.id.destinationLayout);
        destinationLayout.setVisibility(View.VISIBLE);
        View waypoint1Layout = findViewById(R.id.waypoint1Layout);
        waypoint1Layout.setVisibility((waypoints>0) ? View.VISIBLE : View.GONE);
        View waypoint2Layout = findViewById(R.id.waypoint2Layout);
        waypoint2Layout.setVisibility((waypoints>1) ? View.VISIBLE : View.GONE);
        View waypoint3Layout = findViewById(R.id.waypoint3Layout);
        waypoint3Layout.setVisibility((waypoints>2) ? View.VISIBLE : View.GONE);
        View waypoint4Layout = findViewById(R.id.waypoint4Layout);
        waypoint4Layout.setVisibility((waypoints>3) ? View.VISIBLE : View.GONE);
        View waypoint5Layout = findViewById(R.id.waypoint5Layout);
        waypoint5Layout.setVisibility((waypoints>4) ? View.VISIBLE : View.GONE);

        Button reset = (Button) findViewById(R.id.reset_Button);
        reset.setText(AppUtils.getResourceString(R.string.automatic));

        // Starts with the result area, the action buttons and any route lines cleared.
        clearResults();

        // Each fragment's inner search field is located by the library's view id, so the watchers
        // and the multi-line styling can be attached to it.
        EditText originEditText = (EditText) originFragment.getView().findViewById(R.id.places_autocomplete_search_input);
        originEditText.addTextChangedListener(originWatcher);

        EditText stop1EditText = (EditText) stop1Fragment.getView().findViewById(R.id.places_autocomplete_search_input);
        stop1EditText.addTextChangedListener(stop1Watcher);
        EditText stop2EditText = (EditText) stop2Fragment.getView().findViewById(R.id.places_autocomplete_search_input);
        stop2EditText.addTextChangedListener(stop2Watcher);

        EditText stop3EditText = (EditText) stop3Fragment.getView().findViewById(R.id.places_autocomplete_search_input);
        stop3EditText.addTextChangedListener(stop3Watcher);

        EditText stop4EditText = (EditText) stop4Fragment.getView().findViewById(R.id.places_autocomplete_search_input);
        stop4EditText.addTextChangedListener(stop4Watcher);

        EditText stop5EditText = (EditText) stop5Fragment.getView().findViewById(R.id.places_autocomplete_search_input);
        stop5EditText.addTextChangedListener(stop5Watcher);

        EditText destinationEditText = (EditText) destinationFragment.getView().findViewById(R.id.places_autocomplete_search_input);
        destinationEditText.addTextChangedListener(destinationWatcher);

        originEditText.setMaxLines(4); // Multi line
        originEditText.setSingleLine(false); // Multi line
        originEditText.setTextAppearance(android.R.style.TextAppearance_Medium);

        stop1EditText.setTextAppearance(android.R.style.TextAppearance_Medium);
        stop2EditText.setTextAppearance(android.R.style.TextAppearance_Medium);
        stop3EditText.setTextAppearance(android.R.style.TextAppearance_Medium);
        stop4EditText.setTextAppearance(android.R.style.TextAppearance_Medium);
        stop5EditText.setTextAppearance(android.R.style.TextAppearance_Medium);
        destinationEditText.setTextAppearance(android.R.style.TextAppearance_Medium);

        stop1EditText.setMaxLines(4); // Multi line
        stop1EditText.setSingleLine(false); // Multi line

        stop2EditText.setMaxLines(4); // Multi line
        stop2EditText.setSingleLine(false); // Multi line

        stop3EditText.setMaxLines(4); // Multi line
        stop3EditText.setSingleLine(false); // Multi line

        stop4EditText.setMaxLines(4); // Multi line
        stop4EditText.setSingleLine(false); // Multi line

        stop5EditText.setMaxLines(4); // Multi line
        stop5EditText.setSingleLine(false); // Multi line

        destinationEditText.setMaxLines(4); // Multi line
        destinationEditText.setSingleLine(false); // Multi line


        // One LayoutParams object with wrap-content height is shared by all seven fields, letting
        // addresses of up to four lines grow their rows.
        final ViewGroup.LayoutParams lp = originEditText.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        originEditText.setLayoutParams(lp);
        stop1EditText.setLayoutParams(lp);
        stop2EditText.setLayoutParams(lp);
        stop3EditText.setLayoutParams(lp);
        stop4EditText.setLayoutParams(lp);
        stop5EditText.setLayoutParams(lp);
        destinationEditText.setLayoutParams(lp);

        // Fires on every layout of the destination field and is never removed. The first call
        // marks autocomplete ready; colorsApplied limits the styling to one run: green origin
        // icon, red destination icon and, when isSwissTariff() is true, hidden clear buttons.
        destinationEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                autocompleteReady = true;
                if (colorsApplied) return;
                colorsApplied = true;
                ImageView originImageView = (ImageView) originFragment.getView().findViewById(R.id.places_autocomplete_search_button);
                originImageView.setColorFilter(Color.GREEN);
                ImageView destinationImageView = (ImageView) destinationFragment.getView().findViewById(R.id.places_autocomplete_search_button);
                destinationImageView.setColorFilter(Color.RED);
                //hide the clear buttons
                if (AppUtils.isSwissTariff()) {
                    ((ImageView) originFragment.getView().findViewById(R.id.places_autocomplete_clear_button)).setVisibility(View.GONE);
                    ((ImageView) stop1Fragment.getView().findViewById(R.id.places_autocomplete_clear_button)).setVisibility(View.GONE);
                    ((ImageView) stop2Fragment.getView().findViewById(R.id.places_autocomplete_clear_button)).setVisibility(View.GONE);
                    ((ImageView) stop3Fragment.getView().findViewById(R.id.places_autocomplete_clear_button)).setVisibility(View.GONE);
                    ((ImageView) stop4Fragment.getView().findViewById(R.id.places_autocomplete_clear_button)).setVisibility(View.GONE);
                    ((ImageView) stop5Fragment.getView().findViewById(R.id.places_autocomplete_clear_button)).setVisibility(View.GONE);
                    ((ImageView) destinationFragment.getView().findViewById(R.id.places_autocomplete_clear_button)).setVisibility(View.GONE);
                }
            }
        });

        // Address and coordinates are taken from every chosen place, but the address is saved to
        // WAYPOINT0 and the keyboard closed only when it has a street number; otherwise a centered
        // toast asks for one. Coordinates are saved later by fetchQuote.
        originFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                originAddress = place.getFormattedAddress();
                originLatLng = place.getLocation();

                if (hasStreetNumber(place) == true) {
                    AppUtils.setLoginString("WAYPOINT0", "" + originAddress);
                    originEditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(originEditText.getWindowToken(), 0);
                } else {
                    showGravityToast(AppUtils.getResourceString(R.string.location_needs_streetnumber), false, 1,Toast.LENGTH_SHORT);
                }
            }

            // Autocomplete errors are only logged as breadcrumbs; if building the status text
            // throws, a fixed text is logged instead.
            @Override
            public void onError(@NonNull Status status) {
                try {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode->"+status.toString());
                } catch (Exception e2) {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode error");
                }
            }
        });

        // Same handling as the origin listener, saving the address to WAYPOINT1 and closing the
        // keyboard for stop one's field.
        stop1Fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                stop1Address = place.getFormattedAddress();
                stop1LatLng = place.getLocation();

                if (hasStreetNumber(place) == true) {
                    AppUtils.setLoginString("WAYPOINT1", "" + stop1Address);
                    stop1EditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(stop1EditText.getWindowToken(), 0);
                } else {
                    showGravityToast(AppUtils.getResourceString(R.string.location_needs_streetnumber), false, 1,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(@NonNull Status status) {
                try {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode->"+status.toString());
                } catch (Exception e2) {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode error");
                }
            }
        });

        // Same handling as the origin listener, saving the address to WAYPOINT2.
        stop2Fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                stop2Address = place.getFormattedAddress();
                stop2LatLng = place.getLocation();

                if (hasStreetNumber(place) == true) {
                    AppUtils.setLoginString("WAYPOINT2", "" + stop2Address);
                    stop2EditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(stop2EditText.getWindowToken(), 0);
                } else {
                    showGravityToast(AppUtils.getResourceString(R.string.location_needs_streetnumber), false, 1,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(@NonNull Status status) {
                try {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode->"+status.toString());
                } catch (Exception e2) {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode error");
                }
            }
        });

        // Same handling as the origin listener, saving the address to WAYPOINT3.
        stop3Fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                stop3Address = place.getFormattedAddress();
                stop3LatLng = place.getLocation();

                if (hasStreetNumber(place) == true) {
                    AppUtils.setLoginString("WAYPOINT3", "" + stop3Address);
                    stop3EditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(stop3EditText.getWindowToken(), 0);
                } else {
                    showGravityToast(AppUtils.getResourceString(R.string.location_needs_streetnumber), false, 1,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(@NonNull Status status) {
                try {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode->"+status.toString());
                } catch (Exception e2) {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode error");
                }
            }
        });

        // Same handling as the origin listener, saving the address to WAYPOINT4.
        stop4Fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                stop4Address = place.getFormattedAddress();
                stop4LatLng = place.getLocation();

                if (hasStreetNumber(place) == true) {
                    AppUtils.setLoginString("WAYPOINT4", "" + stop4Address);
                    stop4EditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(stop4EditText.getWindowToken(), 0);
                } else {
                    showGravityToast(AppUtils.getResourceString(R.string.location_needs_streetnumber), false, 1,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(@NonNull Status status) {
                try {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode->"+status.toString());
                } catch (Exception e2) {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode error");
                }
            }
        });

        // Same handling as the origin listener, saving the address to WAYPOINT5.
        stop5Fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                stop5Address = place.getFormattedAddress();
                stop5LatLng = place.getLocation();

                if (hasStreetNumber(place) == true) {
                    AppUtils.setLoginString("WAYPOINT5", "" + stop5Address);
                    stop5EditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(stop5EditText.getWindowToken(), 0);
                } else {
                    showGravityToast(AppUtils.getResourceString(R.string.location_needs_streetnumber), false, 1,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(@NonNull Status status) {
                try {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode->"+status.toString());
                } catch (Exception e2) {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode error");
                }
            }
        });

        // Same handling as the origin listener, saving the address to WAYPOINT6, the destination
        // slot.
        destinationFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                destinationAddress = place.getFormattedAddress();
                destinationLatLng = place.getLocation();

                if (hasStreetNumber(place) == true) {
                    AppUtils.setLoginString("WAYPOINT6", "" + destinationAddress);
                    destinationEditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(destinationEditText.getWindowToken(), 0);
                } else {
                    showGravityToast(AppUtils.getResourceString(R.string.location_needs_streetnumber), false, 1,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onError(@NonNull Status status) {
                try {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode->"+status.toString());
                } catch (Exception e2) {
                    DebugLog.logBreadcrumb("I=Autocomplete status StatusCode error");
                }
            }
        });

        Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME);

        if (FareEngine.isStopped) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        DebugLog.logBreadcrumb("U=Quotes selected");
        // The area list and the default area must exist before any quote, since calculateQuote and
        // drawRoute read area; updateVisibility then sets the stop arrows for the rows shown
        // above.
        setupAreaSpinner();
        updateVisibility();

        //while the default key is in use, explain on first open why an own API key matters
        if (AppUtils.getLoginString("GOOGLEAPIALREADYSHOWN").equals("Y") == false && AppUtils.getGoogleApiKey2().equals(AppUtils.getResourceString(R.string.autodefault))) {
            // The negative button opens a help page in a browser, the positive one only closes,
            // and the neutral one stores GOOGLEAPIALREADYSHOWN so the dialog stops appearing.
            TextView message=AppUtils.createLabelView("Google API");
            AlertDialog.Builder dlgAlertInfo = new AlertDialog.Builder(QuotesGoogle.this);
            dlgAlertInfo.setCustomTitle(message);
            dlgAlertInfo.setMessage(AppUtils.getResourceString(R.string.googleapiquotekeyexpl)).setCancelable(true);
            dlgAlertInfo.setNegativeButton("\ufe0f\u2049\ufe0f", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://app-help.example/appspecialinstructions.html"));
                        QuotesGoogle.this.startActivity(intent);
                    } catch (Exception e2) { }
                }
            });
            dlgAlertInfo.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlgAlertInfo.setNeutralButton(AppUtils.getResourceString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("GOOGLEAPIALREADYSHOWN", "Y");
                }
            });
            AlertDialog alertInfo = dlgAlertInfo.create();
            alertInfo.setCanceledOnTouchOutside(true);
            if (isFinishing() == false) {
                alertInfo.show();
            }
            AppUtils.styleAppCompatDialogButtons(alertInfo);
        }

    }

    /**
     * Scans the place's address components for a type named street_number and stops at the first
     * hit: a component typed street_number makes the result true, while a place with only route
     * and locality components returns false.
     */
    private boolean hasStreetNumber(Place place)    {
        List<AddressComponent> ac = place.getAddressComponents().asList();
        boolean bFound = false;
        for (AddressComponent component : ac) {
            List<String> types = component.getTypes();
            for (String type : types) {
                if (type.equals("street_number")) {
                    bFound = true;
                    break;
                }
            }
            if (bFound) {
                break;
            }
        }
        return bFound;

    }

    /**
     * Returns at once when nothing needs filling, that is when the origin is non-empty and either
     * the destination is non-empty or isSwissTariff() is true. Without a last known device
     * location it does nothing.
     */
    private void fillCurrentLocationAddress()   {
        if ((destinationAddress.equals("") == false || AppUtils.isSwissTariff()) && originAddress.equals("") == false) return;
        if (AppUtils.previousLocation == null) return;

        Thread thread = new Thread(new Runnable() {
            public void run() {

                // Reverse geocoding blocks, so it runs on its own thread. If the lookup throws or
                // finds nothing, get(0) fails and the text stays as bare coordinates, for example
                // (47.1,8.5).
                final Geocoder myLocation = new Geocoder(getApplicationContext(), AppUtils.getLocale());
                String geoAddress = "(" + AppUtils.previousLocation.getLatitude() + "," + AppUtils.previousLocation.getLongitude() + ")";
                try {
                    List addressList = myLocation.getFromLocation(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude(), 1);
                    geoAddress = AppUtils.formatAddress((Address) addressList.get(0)).toString();
                } catch (Exception e) {
                    //Error
                }

                final String resolved = geoAddress;

                QuotesGoogle.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the UI thread only fields that are still empty are filled and
                        // saved, so a place chosen in the meantime is kept; the destination stays
                        // empty when isSwissTariff() is true.
                        if (originAddress.equals("")) {
                            originAddress = resolved;
                            originFragment.setText(originAddress);
                            AppUtils.setLoginString("WAYPOINT0",""+originAddress);
                        }
                        if (destinationAddress.equals("") && AppUtils.isSwissTariff()==false) {
                            destinationAddress = resolved;
                            destinationFragment.setText(destinationAddress);
                            AppUtils.setLoginString("WAYPOINT6",""+destinationAddress);
                        }
                    }
                });

            }
        }); //thread
        thread.start();

    }

    /**
     * Handles the popup menu choices; any exception is reported to Crashlytics and the click is
     * still reported as handled.
     */
    private boolean onMenuAction(final MenuItem aItem) {
        try {
            switch (aItem.getItemId()) {

                case R.id.modifyflatrate:
                    final EditText flatrateET = new EditText(QuotesGoogle.this);
                    // Shows the default flat-rate percentage in display sign, so a stored 10
                    // appears in the field as -10.
                    String dis_sur_val=AppUtils.getLoginString("FLATRATEDISCOUNTDEFAULT");
                    int flatrate_value=AppUtils.parseIntOrDefault(0, dis_sur_val);
                    if (flatrate_value>0) dis_sur_val="-"+dis_sur_val; else dis_sur_val=""+Math.abs(flatrate_value);
                    flatrateET.setText(dis_sur_val);
                    flatrateET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(flatrateET, InputMethodManager.SHOW_IMPLICIT);
                    // The title shows the allowed range, maximum surcharge first and maximum
                    // discount negated.
                    TextView flatratemessage=AppUtils.createLabelView(AppUtils.getResourceString(R.string.modifyflatrate)+"\n[ "+AppUtils.getFlatRateMaxSurcharge()+" , "+"-"+AppUtils.getFlatRateMaxDiscount()+" ]");
                    AlertDialog.Builder flatratealert = new AlertDialog.Builder(MyApp.getCurrentActivity());
                    flatratealert.setCustomTitle(flatratemessage);
                    flatratealert.setView(flatrateET);
                    flatratealert.setCancelable(true);
                    flatratealert.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The entered value is negated back to storage sign: typing -15 stores
                            // 15, a 15 percent discount, and empty input stores 0. Removing
                            // FLATRATEDISCOUNTAPPLIED makes calculateQuote copy the new default
                            // into it.
                            AppUtils.setLoginString("FLATRATEDISCOUNTDEFAULT",""+AppUtils.parseIntOrDefault(0, flatrateET.getText().toString())*-1);
                            AppUtils.removePref("FLATRATEDISCOUNTAPPLIED");
                            // calculateQuote may have rewritten routeDistance in mile-scaled
                            // units, so it is reset from the meter value before the time quote
                            // runs again; without a route distance is 0 and routeDistance is left
                            // alone.
                            if (distance > 0) FareEngine.routeDistance = (int) distance;
                            calculateTimeQuote();
                        }
                    });
                    flatratealert.setNegativeButton("\u274c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog alertflatrate = flatratealert.create();
                    alertflatrate.setCanceledOnTouchOutside(true);
                    if (isFinishing() == false) {
                        alertflatrate.show();
                    }
                    flatrateET.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        // Keeps OK enabled only inside the allowed range: with a maximum discount
                        // of 20, -21 disables it; with a maximum surcharge of 30, 31 does. Empty
                        // text or a lone minus sign parses as 0 and is allowed.
                        @Override
                        public void afterTextChanged(Editable s) {
                            int dis_sur_val_new=AppUtils.parseIntOrDefault(0, flatrateET.getText().toString());
                            if (dis_sur_val_new<0) {
                                if (dis_sur_val_new < -AppUtils.getFlatRateMaxDiscount()) alertflatrate.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                else alertflatrate.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                            if (dis_sur_val_new>=0) {
                                if (dis_sur_val_new > AppUtils.getFlatRateMaxSurcharge()) alertflatrate.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                else alertflatrate.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    });
                    break;
                case R.id.googlekey:
                    // Shows the current key as a hint; OK saves the typed text as
                    // GOOGLEAPIKEYLOCAL and recreates the activity, so onCreate initialises Places
                    // again.
                    final EditText googlekeyET = new EditText(QuotesGoogle.this);
                    googlekeyET.setHint(AppUtils.getGoogleApiKey());
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(googlekeyET, InputMethodManager.SHOW_IMPLICIT);
                    TextView message=AppUtils.createLabelView("Google API");
                    final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MyApp.getCurrentActivity());
                    dlgAlert.setCustomTitle(message);
                    dlgAlert.setView(googlekeyET);
                    dlgAlert.setCancelable(true);
                    dlgAlert.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.setLoginString("GOOGLEAPIKEYLOCAL",googlekeyET.getText().toString());
                            recreate();
                        }
                    });
                    Dialog alert =dlgAlert.create();
                    alert.setCanceledOnTouchOutside(true);

                    if (QuotesGoogle.this.isFinishing() == false) {
                        alert.show();
                    }
                    break;
                case R.id.getkey:
                    // Opens the key instructions page in a browser and reports the click as
                    // handled.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://developers.google.com/maps/documentation/directions/get-api-key"));
                    startActivity(intent);
                    return true;
                default:
                    // Any other item id goes to the standard options handling.
                    return super.onOptionsItemSelected(aItem);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    /**
     * Replaces the drawn route with one built from FareEngine.routePoints. The markers are
     * recreated at 0,0 and then moved to the stored coordinates; they stay hidden when there are
     * no route points.
     */
    private void drawRoute()    {
        for (Polyline pl: (ArrayList<Polyline>)routeLines) {
            pl.remove();
        }
        routeLines.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        boolean calculated = (FareEngine.routePoints.size()==0)? false:true;
        routeOptions = new PolylineOptions();

        routeOptions.width(13);
        routeOptions.color(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        LatLng coordinates = new LatLng(0, 0);

        if (destinationMarker!=null) destinationMarker.remove();
        if (originMarker!=null) originMarker.remove();
        // Hue 120 gives the origin a green default pin and hue 0 gives the destination a red one.
        originMarker = map.addMarker(new MarkerOptions().position(coordinates).title("").snippet("").icon(BitmapDescriptorFactory.defaultMarker(120f)));
        originMarker.setDraggable(false);
        originMarker.setVisible(calculated);
        destinationMarker = map.addMarker(new MarkerOptions().position(coordinates).title("").snippet("").icon(BitmapDescriptorFactory.defaultMarker(0f)));
        destinationMarker.setDraggable(false);
        destinationMarker.setVisible(calculated);

        if (originLatLng != null) {
            originMarker.setPosition(new LatLng(originLatLng.latitude, originLatLng.longitude));
        }
        originMarker.setSnippet(originAddress);
        // The origin title names the area and tariff; the destination title shows the quote text,
        // so its info window carries the price.
        originMarker.setTitle(area.area_desc+ ":" + area.area_tarifuserdesc);
        destinationMarker.setSnippet(destinationAddress);
        destinationMarker.setTitle(AltaVoActivity.quoteText);
        if (destinationLatLng != null) {
            destinationMarker.setPosition(new LatLng(destinationLatLng.latitude, destinationLatLng.longitude));
        }
        try {
            AppUtils.getActivity().showRouteOverlay(true);
        } catch (Exception e) {}

        // Each point widens the camera bounds and extends the line; an entry that is not a LatLng
        // is reported to Crashlytics and skipped.
        for (int i = 0; i < FareEngine.routePoints.size(); i++) {
            try {
                builder.include((LatLng) FareEngine.routePoints.get(i));
                routeOptions.add((LatLng) FareEngine.routePoints.get(i));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("QuoteGoogle->"+FareEngine.routePoints.get(i)));
            }
        }

        if (calculated) {
            try {
                routeLine = map.addPolyline(routeOptions);
                routeLines.add(routeLine);

                // Jumps to the first route point at zoom 16, then animates to fit every route
                // point with 100 pixels of padding.
                coordinates = (LatLng) FareEngine.routePoints.get(0);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(coordinates).zoom(16).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),100);
                map.animateCamera(cameraUpdate);
            } catch (Exception e) {
                android.util.Log.e("MTC", "error");
            }
        }

    }

    /**
     * Clears all saved waypoints and recreates the screen, so onCreate starts with empty fields
     * and fills origin and destination from the device location.
     */
    public void resetClick(View view) {
        clearWaypoints();
        clearResults();
        recreate();
    }

    /**
     * Removes every waypoint key, including the stop count and WAYPOINTCONSUMED. Static, so it
     * needs no instance of this screen.
     */
    public static void clearWaypoints() {
        AppUtils.removePref("WAYPOINT0");
        AppUtils.removePref("WAYPOINT1");
        AppUtils.removePref("WAYPOINT2");
        AppUtils.removePref("WAYPOINT3");
        AppUtils.removePref("WAYPOINT4");
        AppUtils.removePref("WAYPOINT5");
        AppUtils.removePref("WAYPOINT6");
        AppUtils.removePref("WAYPOINTLAT0");
        AppUtils.removePref("WAYPOINTLAT1");
        AppUtils.removePref("WAYPOINTLAT2");
        AppUtils.removePref("WAYPOINTLAT3");
        AppUtils.removePref("WAYPOINTLAT4");
        AppUtils.removePref("WAYPOINTLAT5");
        AppUtils.removePref("WAYPOINTLAT6");
        AppUtils.removePref("WAYPOINTLON0");
        AppUtils.removePref("WAYPOINTLON1");
        AppUtils.removePref("WAYPOINTLON2");
        AppUtils.removePref("WAYPOINTLON3");
        AppUtils.removePref("WAYPOINTLON4");
        AppUtils.removePref("WAYPOINTLON5");
        AppUtils.removePref("WAYPOINTLON6");
        AppUtils.removePref("WAYPOINT");
        AppUtils.removePref("WAYPOINTCONSUMED");
    }

    /**
     * Removes one slot's address and coordinates but leaves the WAYPOINT stop count as it is.
     */
    private void clearWaypoint(int index) {
        AppUtils.removePref("WAYPOINTLAT" + index);
        AppUtils.removePref("WAYPOINTLON" + index);
        AppUtils.removePref("WAYPOINT" + index);
    }

    /**
     * Starts AltaVoActivity with automatic trip start. The first time, an explanation appears
     * instead; both buttons continue, the neutral one also stops future explanations, and
     * cancelling does nothing.
     */
    public void tripClick(View view) {
        if (AppUtils.getLoginString("TRIPHELPALREADYSHOWN").equals("Y") == false)    {
            TextView message=AppUtils.createLabelView(AppUtils.getResourceString(R.string.navigationandtripexpl));
            AlertDialog.Builder dlgAlertInfo = new AlertDialog.Builder(QuotesGoogle.this);
            dlgAlertInfo.setCustomTitle(message);
            dlgAlertInfo.setMessage(AppUtils.getResourceString(R.string.tripexpl)).setCancelable(true);
            dlgAlertInfo.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                    ActivityNavigator mNavigator = new ActivityNavigator(QuotesGoogle.this);
                    mNavigator.startActivityWithTripData(AltaVoActivity.class, null);
                }
            });
            dlgAlertInfo.setNeutralButton(AppUtils.getResourceString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("TRIPHELPALREADYSHOWN", "Y");
                    AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                    ActivityNavigator mNavigator = new ActivityNavigator(QuotesGoogle.this);
                    mNavigator.startActivityWithTripData(AltaVoActivity.class, null);
                }
            });
            AlertDialog alertInfo = dlgAlertInfo.create();
            alertInfo.setCanceledOnTouchOutside(true);
            if (isFinishing() == false) {
                alertInfo.show();
            }
            AppUtils.styleAppCompatDialogButtons(alertInfo);
        }
        else {
            AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
            ActivityNavigator mNavigator = new ActivityNavigator(QuotesGoogle.this);
            mNavigator.startActivityWithTripData(AltaVoActivity.class, null);
        }

    }

    /**
     * Like tripClick, but opens navigation through chooseNavigation before starting
     * AltaVoActivity, and uses its own NAVIGATIOANDTRIPNHELPALREADYSHOWN flag for the explanation.
     */
    public void navigationandtripClick(View view)   {
        if (AppUtils.getLoginString("NAVIGATIOANDTRIPNHELPALREADYSHOWN").equals("Y") == false)    {
            TextView message=AppUtils.createLabelView(AppUtils.getResourceString(R.string.navigationandtripexpl));
            AlertDialog.Builder dlgAlertInfo = new AlertDialog.Builder(QuotesGoogle.this);
            dlgAlertInfo.setCustomTitle(message);
            dlgAlertInfo.setMessage(AppUtils.getResourceString(R.string.navigationandtripexpl2)).setCancelable(true);
            dlgAlertInfo.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chooseNavigation(AppUtils.getLoginString("QUOTESTOLAT"),AppUtils.getLoginString("QUOTESTOLON"));
                    AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                    ActivityNavigator mNavigator = new ActivityNavigator(QuotesGoogle.this);
                    mNavigator.startActivityWithTripData(AltaVoActivity.class, null);
                }
            });
            dlgAlertInfo.setNeutralButton(AppUtils.getResourceString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("NAVIGATIOANDTRIPNHELPALREADYSHOWN", "Y");
                    chooseNavigation(AppUtils.getLoginString("QUOTESTOLAT"),AppUtils.getLoginString("QUOTESTOLON"));
                    AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
                    ActivityNavigator mNavigator = new ActivityNavigator(QuotesGoogle.this);
                    mNavigator.startActivityWithTripData(AltaVoActivity.class, null);
                }
            });
            AlertDialog alertInfo = dlgAlertInfo.create();
            alertInfo.setCanceledOnTouchOutside(true);
            if (isFinishing() == false) {
                alertInfo.show();
            }
            AppUtils.styleAppCompatDialogButtons(alertInfo);
        }
        else {
            chooseNavigation(AppUtils.getLoginString("QUOTESTOLAT"),AppUtils.getLoginString("QUOTESTOLON"));
            AppUtils.setLoginString("AUTOMATICSTARTOFTRIP", "Y");
            ActivityNavigator mNavigator = new ActivityNavigator(QuotesGoogle.this);
            mNavigator.startActivityWithTripData(AltaVoActivity.class, null);
        }

    }

    /**
     * Click handler for the quote button declared in the layout; it delegates to fetchQuote.
     */
    public void quoteFromXML(View view) {
        fetchQuote();

    }

    /**
     * Runs the whole quote on a worker thread: progress dialog, endpoint resolution, waypoint
     * saving, the directions request, and then either calculateTimeQuote or a failure result.
     */
    private void fetchQuote()   {
        if (progressDialog==null) progressDialog=new ProgressDialog(this);

        progressDialog.setMessage(AppUtils.getResourceString(R.string.openingApp));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.show();
                            } catch (Exception e) {}
                        }
                    });

                    LatLng origin = null;
                    // A null or zero-longitude origin falls back to the last known device
                    // location; with no known location the resulting exception reaches the outer
                    // catch and a failure is shown.
                    if (originLatLng==null || originLatLng.longitude==0.0 || originLatLng.longitude==0.0) origin = new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
                    else origin = new LatLng(originLatLng.latitude,originLatLng.longitude);

                    LatLng destination=null;

                    // With no usable destination, an isSwissTariff() of true ends the quote
                    // silently after closing the progress dialog; otherwise the device location
                    // serves as the destination.
                    if (destinationLatLng==null || destinationLatLng.longitude==0.0 || destinationLatLng.longitude==0.0)    {
                        if (AppUtils.isSwissTariff()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {}
                                }
                            });
                            return;
                        }
                        else destination=new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
                    }
                    else    {
                        destination=new LatLng(destinationLatLng.latitude,destinationLatLng.longitude);
                    }

                    // May start a reverse geocode for empty fields; its text arrives later on the
                    // UI thread, independently of this request.
                    fillCurrentLocationAddress();

                    // Only visible rows with non-null, non-zero coordinates become waypoints,
                    // packed into consecutive slots. With stop one hidden and stops two and four
                    // set, the string ends as &waypoints=lat2,lon2|lat4,lon4, they are saved as
                    // WAYPOINT1 and WAYPOINT2, and the count becomes 2.
                    int waypoints=0;
                    boolean useWaypoints=false;
                    String waypointString="&waypoints=";
                    if (findViewById(R.id.waypoint1Layout).getVisibility()==View.VISIBLE) if (stop1LatLng!=null && (stop1LatLng.latitude!=0 && stop1LatLng.longitude!=0))   {
                        waypointString="&waypoints="+stop1LatLng.latitude+","+stop1LatLng.longitude;

                        AppUtils.setLoginString("WAYPOINT1",stop1Address);
                        AppUtils.setLoginString("WAYPOINTLAT1", ""+stop1LatLng.latitude);
                        AppUtils.setLoginString("WAYPOINTLON1", ""+stop1LatLng.longitude);
                        waypoints=1;
                        useWaypoints=true;
                    }

                    if (findViewById(R.id.waypoint2Layout).getVisibility()==View.VISIBLE) if (stop2LatLng!=null && (stop2LatLng.latitude!=0 && stop2LatLng.longitude!=0))   {
                        // The pipe separator is added only after an earlier stop, so the first
                        // used stop follows the equals sign directly.
                        if (waypoints>0) waypointString=waypointString+"|";
                        waypointString=waypointString+stop2LatLng.latitude+","+stop2LatLng.longitude;
                        waypoints++;

                        AppUtils.setLoginString("WAYPOINT"+waypoints,stop2Address);
                        AppUtils.setLoginString("WAYPOINTLAT"+waypoints, ""+stop2LatLng.latitude);
                        AppUtils.setLoginString("WAYPOINTLON"+waypoints, ""+stop2LatLng.longitude);
                        useWaypoints=true;
                    }

                    if (findViewById(R.id.waypoint3Layout).getVisibility()==View.VISIBLE) if (stop3LatLng!=null && (stop3LatLng.latitude!=0 && stop3LatLng.longitude!=0))   {
                        if (waypoints>0) waypointString=waypointString+"|";
                        waypointString=waypointString+stop3LatLng.latitude+","+stop3LatLng.longitude;
                        waypoints++;

                        AppUtils.setLoginString("WAYPOINT"+waypoints,stop3Address);
                        AppUtils.setLoginString("WAYPOINTLAT"+waypoints, ""+stop3LatLng.latitude);
                        AppUtils.setLoginString("WAYPOINTLON"+waypoints, ""+stop3LatLng.longitude);
                        useWaypoints=true;
                    }

                    if (findViewById(R.id.waypoint4Layout).getVisibility()==View.VISIBLE) if (stop4LatLng!=null && (stop4LatLng.latitude!=0 && stop4LatLng.longitude!=0))   {
                        if (waypoints>0) waypointString=waypointString+"|";
                        waypointString=waypointString+stop4LatLng.latitude+","+stop4LatLng.longitude;
                        waypoints++;

                        AppUtils.setLoginString("WAYPOINT"+waypoints,stop4Address);
                        AppUtils.setLoginString("WAYPOINTLAT"+waypoints, ""+stop4LatLng.latitude);
                        AppUtils.setLoginString("WAYPOINTLON"+waypoints, ""+stop4LatLng.longitude);
                        useWaypoints=true;
                    }

                    if (findViewById(R.id.waypoint5Layout).getVisibility()==View.VISIBLE) if (stop5LatLng!=null && (stop5LatLng.latitude!=0 && stop5LatLng.longitude!=0))   {
                        if (waypoints>0) waypointString=waypointString+"|";
                        waypointString=waypointString+stop5LatLng.latitude+","+stop5LatLng.longitude;
                        waypoints++;

                        AppUtils.setLoginString("WAYPOINT"+waypoints,stop5Address);
                        AppUtils.setLoginString("WAYPOINTLAT"+waypoints, ""+stop5LatLng.latitude);
                        AppUtils.setLoginString("WAYPOINTLON"+waypoints, ""+stop5LatLng.longitude);
                        useWaypoints=true;
                    }

                    // Origin and destination coordinates are always saved, their addresses only
                    // when non-empty. The stop count is saved and WAYPOINTCONSUMED restarts at 0
                    // for the new route.
                    AppUtils.setLoginString("WAYPOINTLAT0",""+origin.latitude);
                    AppUtils.setLoginString("WAYPOINTLON0",""+origin.longitude);
                    if (originAddress.equals("")==false) AppUtils.setLoginString("WAYPOINT0",originAddress);
                    AppUtils.setLoginString("WAYPOINTLAT6",""+destination.latitude);
                    AppUtils.setLoginString("WAYPOINTLON6",""+destination.longitude);
                    if (destinationAddress.equals("")==false) AppUtils.setLoginString("WAYPOINT6",destinationAddress);
                    AppUtils.setLoginString("WAYPOINT",""+waypoints);
                    AppUtils.setLoginString("WAYPOINTCONSUMED","0");

                    String url = AppUtils.getDirectionsUrl() + "?origin=" + origin.latitude + "," + origin.longitude+
                            "&destination=" + destination.latitude + "," + destination.longitude + (useWaypoints==false ? "" : waypointString);
                    // the key is appended only to the request, so it never reaches the log
                    String requestUrl = url + "&key=" + AppUtils.getGoogleApiKey2();

                    String error="";

                    // A response that parses but carries the status ZERO_RESULTS or
                    // OVER_QUERY_LIMIT still counts as a failure and puts that status in the error
                    // text.
                    boolean success = AltaVoActivity.parseDirections(AppUtils.httpGet(requestUrl));
                    if (success && AltaVoActivity.directionsStatus.equals("ZERO_RESULTS") == true) {
                        success = false;
                        error = "ZERO_RESULTS";
                    }
                    if (success && AltaVoActivity.directionsStatus.equals("OVER_QUERY_LIMIT") == true) {
                        error="OVER_QUERY_LIMIT";
                        success = false;
                    }

                    DebugLog.logBreadcrumb("U=QUOTE calc->" + url + " Success=->" + success+ " "+error);
                    if (success) {
                        // The destination coordinates are kept as QUOTESTOLAT and QUOTESTOLON for
                        // the navigation buttons.
                        AppUtils.setLoginString("QUOTESTOLAT",""+destination.latitude);
                        AppUtils.setLoginString("QUOTESTOLON",""+destination.longitude);
                    }
                    if (success) {
                        // Old points are cleared before decoding the new response; removing
                        // FLATRATEDISCOUNTAPPLIED makes the new quote start from the default
                        // percentage. calculateTimeQuote runs on this worker thread.
                        FareEngine.routePoints.clear();
                        AltaVoActivity.decodeRoutePoints(AltaVoActivity.directionsResponse);
                        AppUtils.removePref("FLATRATEDISCOUNTAPPLIED");
                        calculateTimeQuote();
                    }
                    else    {

                        // On failure the shared quote, summary and cost texts all carry the
                        // cannot-detect-route text, and showResult shows the status on the UI
                        // thread.
                        AltaVoActivity.quoteText = AppUtils.getResourceString(R.string.cannotdetectroute);
                        AltaVoActivity.quoteSummary = AppUtils.getResourceString(R.string.cannotdetectroute);
                        AltaVoActivity.quoteCost = AppUtils.getResourceString(R.string.cannotdetectroute);
                        final String errorfinal=error;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showResult(false, errorfinal);
                                } catch (Exception e) { }
                            }
                        });

                    }


                } catch (Exception e) {
                    // Any exception, including a missing device location, ends in a failure result
                    // with an empty status text.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showResult(false, "");
                            } catch (Exception e2) { }
                        }
                    });
                    android.util.Log.e("MTC", e.getLocalizedMessage());
                }

            }
        }); //thread
        thread.start();

    }

    /**
     * Prices a freshly fetched route, deriving the speed and the speed row settings from it.
     */
    private void calculateTimeQuote()    {
        calculateQuote(true);
    }

    /**
     * Computes the quote from the FareEngine counters (counterK1 distance, counterL1 seconds) and
     * the selected area, stores it in login details and on AltaVoActivity, and then posts
     * the UI and map updates. It runs on the fetch worker thread or on the UI thread, so every
     * view change goes through runOnUiThread.
     */
    private void calculateQuote(boolean timequote)    {
        // A fresh route takes its distance from FareEngine in meters; in areas whose unit is M the
        // shared distance is scaled by the km-to-mile factor, so 10000 becomes 6213 while the
        // distance field keeps 10000.
        useTimeQuote = timequote;
        if (useTimeQuote) {
            double distancedouble = FareEngine.routeDistance;
            distance = distancedouble; //meters
            boolean isMiles = (area.area_meas_unit.equals("M") == true);
            if (isMiles) {
                distancedouble = distancedouble * 0.621371192237334;
                FareEngine.routeDistance = (int) distancedouble;
            }
        }

        // Re-pricing recomputes the duration from meters and the adjusted speed in km/h: 12000 m
        // at 36 gives 36/3.6 = 10 m/s and so 1200 s. A speedAdjust of 0 leaves the old duration.
        if (useTimeQuote==false)    {
            if (speedAdjust!=0) {
                double calculatedtime = distance / (speedAdjust / 3.6);
                FareEngine.routeDuration = (int) calculatedtime;
            }
        }

        // The selected area is published on FareEngine before the fare is computed.
        FareEngine.tariffData = area;

        if (useTimeQuote) {
            double calculatedspeed = 0;
            slowArea = false;
            // A speed row needs a time unit or a slow surcharge in the area, and permission from
            // AppUtils.isSlowRelevantAllowed.
            hasSpeedRow = area.area_unit_time1 != 0 || area.area_slow_surch != 0;
            hasSpeedRow = hasSpeedRow && AppUtils.isSlowRelevantAllowed();
            if (hasSpeedRow == false) {
                // Speed in km/h from meters per second: 12000 m in 1200 s gives 36. A zero
                // duration yields 999, which showResult never prints and which also hides the
                // speed row.
                calculatedspeed = (FareEngine.routeDuration == 0) ? 999 : ((distance / (double) FareEngine.routeDuration) * 3.6);
                speed = (int) calculatedspeed;
            }
            if (hasSpeedRow) {
                calculatedspeed = (FareEngine.routeDuration == 0) ? 999 : ((distance / (double) FareEngine.routeDuration) * 3.6);
                speed = (int) calculatedspeed;
                if (area.area_unit_time1 != 0) {
                    // The limit comes from the area's first distance and time units as
                    // dist1*3600/time1, truncated; a result of 0 falls back to the route speed.
                    speedLimit = (int) (((area.area_unit_dist1 * 3600.0) / area.area_unit_time1));
                    if (speedLimit == 0) speedLimit = speed;
                }
                else {
                    // Without a time unit the area's slow speed is used; the value 1 flags a slow
                    // area and takes the route speed instead.
                    speedLimit = area.area_slow_speed;
                    slowArea = (speedLimit == 1);
                    if (slowArea) speedLimit = speed; //force to be slow...
                }

                speedCap = (area.area_meas_unit.equals("K") == true) ? 160 : 100;
                // A fresh route resets speedAdjust to the measured speed, discarding any earlier
                // plus and minus taps.
                speedAdjust = speed;
                speedStep = (area.area_meas_unit.equals("K") == true) ? 6 : 4;
                if (speedStep > speedCap) speedStep = speedCap;
            }
        }

        // The fare uses the possibly mile-scaled distance, the duration in seconds and the
        // adjusted speed.
        double dis = AltaVoActivity.calculateFare(FareEngine.routeDistance, FareEngine.routeDuration, speedAdjust);

        //show "customization" message
        String helpTxt = AppUtils.getLoginString("CANHAVEDISCOUNTALREADYSHOWN");
        // Posted to the UI thread because this method can run on the fetch worker; it appears on
        // every quote until the neutral button stores CANHAVEDISCOUNTALREADYSHOWN.
        if (helpTxt.equals("Y") == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView message = AppUtils.createLabelView(AppUtils.getResourceString(R.string.canhavediscountexpl));

                    AlertDialog.Builder dlgAlertInfo = new AlertDialog.Builder(QuotesGoogle.this).setCancelable(true).setCustomTitle(message)
                            .setMessage(AppUtils.getResourceString(R.string.notmyprice));
                    dlgAlertInfo.setNegativeButton("\u274c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dlgAlertInfo.setNeutralButton(AppUtils.getResourceString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.setLoginString("CANHAVEDISCOUNTALREADYSHOWN", "Y");
                        }
                    });
                    dlgAlertInfo.create().show();
                }
            });
        }

        // The undiscounted fare, the fixed-fare switch state and the updated flag are saved with
        // every quote.
        AppUtils.setLoginString("QUOTESLASTCALCULATION",""+dis);
        AppUtils.setLoginString("FIXEDFAREONNEXTTRIP", fixedFareSwitch.isChecked() ? "Y":"N");
        AppUtils.setLoginString("QUOTEUPDATED","Y");

        // The applied percentage survives re-pricing; only when it is empty, after a new route or
        // a menu change, is the default copied into it.
        String amount=AppUtils.getLoginString("FLATRATEDISCOUNTAPPLIED");
        if (amount.equals("")==true)  {
            amount=AppUtils.getLoginString("FLATRATEDISCOUNTDEFAULT");
            AppUtils.setLoginString("FLATRATEDISCOUNTAPPLIED",""+amount);
        }

        int discount=AppUtils.parseIntOrDefault(0, amount);
        discountApplied=(discount!=0);
        double discounted;
        // Positive percentages discount and negative ones surcharge: with a fare of 50, 10 gives
        // 45 and -20 gives 60.
        if (discount > 0) discounted=(1-((double)discount/100))*dis; else discounted=dis*(1+(((-discount))/100d));

        String dis_sur_val = AppUtils.moneyFormat.format(discounted);

        AppUtils.setLoginString("QUOTESLASTCALCULATIONWITHDISCOUNT",""+discounted);

        String costLabel = AppUtils.getResourceString(R.string.outdated_cost);

        // The duration is passed to formatDuration in milliseconds, hence the factor of 1000 on
        // the seconds.
        String duration=AppUtils.formatDuration(FareEngine.routeDuration*1000);
        durationText=AltaVoActivity.quoteText=costLabel+" "+duration;

        // Shown with exactly one decimal in the default locale's format; a mile-scaled 6213 shows
        // as 6.2, followed by the unit label.
        float distanceKm=FareEngine.routeDistance/1000f;
        DecimalFormat df = new DecimalFormat();
        df.setDecimalSeparatorAlwaysShown(true);
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(1);
        String strDistance=df.format(distanceKm);

        if (area.area_meas_unit.equals("K")) speedUnit=AppUtils.getResourceString(R.string.kmhr); else speedUnit=AppUtils.getResourceString(R.string.mihr);
        // When FareEngine.allowNetwork is false only the remainder of the undiscounted fare modulo
        // area.digits is shown, behind three asterisks; with digits of 1 the first character of
        // the formatted remainder is dropped.
        if (FareEngine.allowNetwork==false) {
            double displayvalue=dis%area.digits;
            String displaystring=AppUtils.moneyFormat.format(displayvalue);
            if (area.digits==1) displaystring=displaystring.substring(1);
            dis_sur_val="***"+displaystring;
        }
        // The cost text is amount and currency, plus the signed percentage when one applies, for
        // example (-10%) or (+20%).
        String cust = dis_sur_val + " " + area.area_ccy;
        if (discountApplied) cust=cust+" ("+(discount>0 ? "-" : "+")+Math.abs(discount)+"%" +")";
        costText=cust;
        String distanceLine=AppUtils.getResourceString(R.string.distance)+strDistance+" "+speedUnit;
        // quoteSummary holds duration and distance, quoteCost the cost, and quoteText all three;
        // drawRoute then uses quoteText as the destination marker title.
        AltaVoActivity.quoteSummary=AltaVoActivity.quoteText+distanceLine;
        AltaVoActivity.quoteCost=cust;
        AltaVoActivity.quoteText=AltaVoActivity.quoteText+distanceLine+" "+AppUtils.getResourceString(R.string.cost)+": "+cust;
        distanceText=distanceLine;

        // Both UI blocks run in posting order. The marker updates run before drawRoute, so when
        // the markers do not exist yet the exception is swallowed and drawRoute places them
        // afterwards.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getView().setVisibility(View.VISIBLE);
                showResult(true, null);
                try {
                    // Marker visibility follows AppUtils.isShowDragMe() rather than the presence
                    // of route points.
                    boolean bDrag = AppUtils.isShowDragMe();
                    originMarker.setPosition(new LatLng(originLatLng.latitude, originLatLng.longitude));
                    originMarker.setVisible(bDrag);
                    originMarker.setSnippet(originAddress);
                    originMarker.setTitle(area.area_desc + ":" + area.area_tarifuserdesc);
                    destinationMarker.setSnippet(destinationAddress);
                    destinationMarker.setTitle(AltaVoActivity.quoteText);
                    destinationMarker.setPosition(new LatLng(destinationLatLng.latitude, destinationLatLng.longitude));
                    destinationMarker.setVisible(bDrag);
                    destinationMarker.showInfoWindow();
                    AppUtils.getActivity().showRouteOverlay(true);
                } catch (Exception e) {
                }

        }});


        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                // Redraws this screen's map, then adds the route from the second point onward to
                // AppUtils.getActivity().map, tracking that line in routeLines so clearResults
                // removes it too.
                drawRoute();

                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.width(13);
                rectOptions.color(
                        ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));

                AltaVoActivity.routeDrawCount++;

                // Add the route points to the polyline.
                for (int i = 1; i < FareEngine.routePoints.size(); i++) {
                    rectOptions.add((LatLng) FareEngine.routePoints.get(i));
                }

                try {
                    Polyline polyline = AppUtils.getActivity().map.addPolyline(rectOptions);
                    routeLines.add(polyline);
                } catch (Exception e) {
                }
            }});
    }

    /**
     * Shows a custom toast on the current activity's UI thread; position 0 is top, 1 center and 2
     * bottom, any other value keeps the default. clearBackground passes color 0, which is fully
     * transparent.
     */
    private void showGravityToast(String message, boolean clearBackground, int position, int duration) {
        MyApp.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = createToastView(message, null, clearBackground ? "0" : null);
                Toast toast = new Toast(QuotesGoogle.this.getApplicationContext());
                toast.setView(view);
                toast.setDuration(duration);
                if (position == 0) toast.setGravity(Gravity.TOP, 0, 0);
                if (position == 1) toast.setGravity(Gravity.CENTER, 0, 0);
                if (position == 2) toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * textColor is parsed as a color resource id and backgroundColor as an ARGB integer; a failure
     * in either leaves the default look of the toast.
     */
    private View createToastView(String text, String textColor, String backgroundColor) {
        View view = ((LayoutInflater) AppUtils.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));
        if (text != "") {
            ((TextView) view.findViewById(R.id.toastText)).setText(text);
        }
        if (textColor != null) {
            try {
                TextView toastText = (TextView) view.findViewById(R.id.toastText);
                int colorRes = Integer.parseInt(textColor);
                toastText.setTextColor(ResourcesCompat.getColor(getResources(), colorRes, null));
            } catch (Exception e) {}
        }
        if (backgroundColor != null) {
            try {
                ((TextView) view.findViewById(R.id.toastText)).setBackgroundColor(Integer.parseInt(backgroundColor));
            } catch (Exception e) {}
        }
        return view;
    }

    /**
     * Rebuilds the result area from scratch after clearResults. Failure drops
     * QUOTESLASTCALCULATION and shows a red label with the cause; success fills the labels, the
     * optional speed line and speed row, and the disclaimer.
     */
    private void showResult(boolean bShow, String error)    {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {}

        clearResults();
        LinearLayout resultLayout = (LinearLayout) findViewById(R.id.resultLayout);

        findViewById(R.id.navigationbutton).setVisibility(bShow?View.VISIBLE:View.INVISIBLE);
        findViewById(R.id.navigationandtripbutton).setVisibility(bShow?View.VISIBLE:View.INVISIBLE);
        findViewById(R.id.tripbutton).setVisibility(bShow?View.VISIBLE:View.INVISIBLE);
        findViewById(R.id.resultContainer).setVisibility(bShow?View.VISIBLE:View.GONE);
        if (bShow==false) {
            AppUtils.removePref("QUOTESLASTCALCULATION");
            if (error==null) error="";
            TextView label=new TextView(QuotesGoogle.this);
            label.setText(AppUtils.getResourceString(R.string.cannotdetectroute)+": "+error);
            label.setBackgroundColor(Color.RED);
            label.setPadding(10, 10, 10, 10);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.BLACK);
            label.setTextSize(20);
            resultLayout.addView(label);

            return;
        }
        TextView cost =(TextView) findViewById(R.id.costLabel);
        cost.setText(costText);
        // A primary-dark cost color marks an applied percentage; the accent color means none
        // applies.
        if (discountApplied) cost.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)); else cost.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorAccent, null));
        cost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the cost edits the percentage for this quote only: it shows the applied
                // value in display sign, saves the negated input as FLATRATEDISCOUNTAPPLIED and
                // re-prices with calculateQuote(false), keeping the route.
                final EditText editText = new EditText(QuotesGoogle.this);
                int dis_sur_val = AppUtils.parseIntOrDefault(0, AppUtils.getLoginString("FLATRATEDISCOUNTAPPLIED"));
                String amount;
                if (dis_sur_val>0) amount="-"+dis_sur_val; else amount=""+Math.abs(dis_sur_val);
                editText.setText(amount);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                TextView amountLabel=AppUtils.createLabelView(AppUtils.getResourceString(R.string.modifyflatrateexpl2)+"\n[ "+AppUtils.getFlatRateMaxSurcharge()+" , "+"-"+AppUtils.getFlatRateMaxDiscount()+" ]");
                final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MyApp.getCurrentActivity());
                dlgAlert.setCustomTitle(amountLabel);
                dlgAlert.setView(editText);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.setLoginString("FLATRATEDISCOUNTAPPLIED",""+AppUtils.parseIntOrDefault(0, editText.getText().toString())*-1);
                        calculateQuote(false);
                    }
                });
                dlgAlert.setNegativeButton("\u274c", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog alert =dlgAlert.create();
                alert.setCanceledOnTouchOutside(true);

                if (QuotesGoogle.this.isFinishing() == false) {
                    alert.show();
                }
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    // Same range check as the menu's flat-rate editor, enabling OK only between
                    // the negated maximum discount and the maximum surcharge.
                    @Override
                    public void afterTextChanged(Editable s) {
                        int dis_sur_val_new=AppUtils.parseIntOrDefault(0, editText.getText().toString());
                        if (dis_sur_val_new<0) {
                            if (dis_sur_val_new < -AppUtils.getFlatRateMaxDiscount()) alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            else alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                        if (dis_sur_val_new>=0) {
                            if (dis_sur_val_new > AppUtils.getFlatRateMaxSurcharge()) alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            else alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });

            }
        });
        TextView dist =(TextView) findViewById(R.id.distanceLabel);
        dist.setText(distanceText);
        TextView duration =(TextView) findViewById(R.id.durationLabel);
        duration.setText(durationText);

        // Printed only after a fresh route, so after any re-pricing the speed line disappears. A
        // speed of 200 or more leaves just the label text without a number.
        if (useTimeQuote) {
            String speedLabel = "";
            speedLabel = AppUtils.getResourceString(R.string.speedlabel);
            if (speed < 200) {
                if (speedLabel.equals("") == false) speedLabel = speedLabel + ": ";
                speedLabel += speed + " " + speedUnit + " / h";
            }

            TextView kmhr = new TextView(QuotesGoogle.this);
            kmhr.setText(speedLabel);
            kmhr.setPadding(10, 10, 10, 10);
            kmhr.setGravity(Gravity.CENTER);
            kmhr.setTextColor(Color.BLACK);
            kmhr.setTextAppearance(android.R.style.TextAppearance_Small);
            resultLayout.addView(kmhr);
        }
        // The row appears for speeds up to 200. Minus shows while speedAdjust exceeds speedStep
        // and plus while it is below speedCap, each changing it by one and re-pricing; for K areas
        // it moves between 6 and 160.
        if (hasSpeedRow && speed<=200) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(llp);
            resultLayout.addView(linearLayout);

            boolean bTriPlus=(speedCap>speedAdjust);
            boolean bTriMinus=(speedAdjust>speedStep);

            ImageView minusTriImageView = new ImageView(QuotesGoogle.this);
            if (bTriMinus) {
                minusTriImageView.setImageResource(R.drawable.ic_minus_circle);
                minusTriImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        speedAdjust--;
                        calculateQuote(false);
                    }
                });
            }
            else minusTriImageView.setImageBitmap(null);
            // Weights 20, 60 and 20 split the row between minus, label and plus; the same params
            // object serves both icons.
            TableRow.LayoutParams imp=new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 20);
            minusTriImageView.setLayoutParams(imp);

            ImageView plusTriImageView = new ImageView(QuotesGoogle.this);
            if (bTriPlus) {
                plusTriImageView.setImageResource(R.drawable.ic_addplus_circle);
                plusTriImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        speedAdjust++;
                        calculateQuote(false);
                    }
                });
            }
            else plusTriImageView.setImageBitmap(null);
            plusTriImageView.setLayoutParams(imp);

            TextView textView = new TextView(QuotesGoogle.this);
            String speedAdjustlabel=AppUtils.getResourceString(R.string.speedadjustlabel)+" ("+speedAdjust+")";
            textView.setText(speedAdjustlabel);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            TableRow.LayoutParams imp2=new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 60);
            textView.setLayoutParams(imp2);

            linearLayout.addView(minusTriImageView);
            linearLayout.addView(textView);
            linearLayout.addView(plusTriImageView);
        }

        String disclaimer=AppUtils.getResourceString(R.string.disclaimer);

        TextView expl = new TextView(QuotesGoogle.this);
        expl.setText(disclaimer);
        expl.setPadding(10, 20, 10, 10);
        expl.setGravity(Gravity.CENTER);
        expl.setTextColor(Color.BLACK);
        expl.setTextAppearance(android.R.style.TextAppearance_Small);
        resultLayout.addView(expl);
    }

    /**
     * Empties the result layout, hides the result container and the three action buttons, removes
     * every tracked polyline and hides the route overlay on AppUtils.getActivity(); exceptions in
     * the map part are ignored.
     */
    private void clearResults() {
        LinearLayout resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
        resultLayout.removeAllViews();
        findViewById(R.id.resultContainer).setVisibility(View.GONE);
        findViewById(R.id.navigationbutton).setVisibility(View.INVISIBLE);
        findViewById(R.id.navigationandtripbutton).setVisibility(View.INVISIBLE);
        findViewById(R.id.tripbutton).setVisibility(View.INVISIBLE);

        try {
            for (Polyline plineold:(ArrayList<Polyline>)routeLines)   plineold.remove();
            routeLines.clear();
            AppUtils.getActivity().showRouteOverlay(false);
        } catch (Exception e) {}
    }

    /**
     * Handles a stop row's remove button: hides the row and its clear button, empties its field
     * and fields, and deletes its three stored keys. The stored stop count is left unchanged
     * before the arrows are updated.
     */
    public void removeWaypoint(View view) {
        clearResults();
        if (view==findViewById(R.id.stop1RemoveButton))   {
            findViewById(R.id.waypoint1Layout).setVisibility(View.GONE);
            findViewById(R.id.stop1ClearButton).setVisibility(View.GONE);
            stop1Fragment.setText("");
            stop1Address="";
            stop1LatLng=null;
            clearWaypoint(1);
        }
        if (view==findViewById(R.id.stop2RemoveButton))   {
            findViewById(R.id.waypoint2Layout).setVisibility(View.GONE);
            findViewById(R.id.stop2ClearButton).setVisibility(View.GONE);
            stop2Fragment.setText("");
            stop2Address="";
            stop2LatLng=null;
            clearWaypoint(2);
        }

        if (view==findViewById(R.id.stop3RemoveButton))   {
            findViewById(R.id.waypoint3Layout).setVisibility(View.GONE);
            findViewById(R.id.stop3ClearButton).setVisibility(View.GONE);
            stop3Fragment.setText("");
            stop3Address="";
            stop3LatLng=null;
            clearWaypoint(3);
        }

        if (view==findViewById(R.id.stop4RemoveButton))   {
            findViewById(R.id.waypoint4Layout).setVisibility(View.GONE);
            findViewById(R.id.stop4ClearButton).setVisibility(View.GONE);
            stop4Fragment.setText("");
            stop4Address="";
            stop4LatLng=null;
            clearWaypoint(4);
        }

        if (view==findViewById(R.id.stop5RemoveButton))   {
            findViewById(R.id.waypoint5Layout).setVisibility(View.GONE);
            findViewById(R.id.stop5ClearButton).setVisibility(View.GONE);
            stop5Fragment.setText("");
            stop5Address="";
            stop5LatLng=null;
            clearWaypoint(5);
        }

        updateVisibility();

    }

    /**
     * Extra stops need an own API key: while the key equals the autodefault resource only an
     * explanation is shown. Otherwise the first hidden stop row is revealed and the arrows
     * updated.
     */
    public void addWaypoint(View view) {
        clearResults();
        if (AppUtils.getGoogleApiKey2().equals(AppUtils.getResourceString(R.string.autodefault))) {
            AlertDialog.Builder dlgAlertInfo = new AlertDialog.Builder(QuotesGoogle.this);
            dlgAlertInfo.setMessage(AppUtils.getResourceString(R.string.googleapiquotekey2));
            dlgAlertInfo.setCustomTitle(AppUtils.createLabelView(AppUtils.getResourceString(R.string.googleapiquotekeyexpl2)));
            dlgAlertInfo.setCancelable(true);
            dlgAlertInfo.setPositiveButton(AppUtils.getResourceString(R.string.iUnderstand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlgAlertInfo.create().show();
            return;
        }
        showNextWaypoint(view);
        updateVisibility();
    }

    /**
     * Sets the stop arrows: a stop's down arrow shows when any later stop row is visible, its up
     * arrow when an earlier one is. Origin and destination arrows, stop one's up and stop five's
     * down are always hidden; with rows one and three visible, stop one shows down and stop three
     * up.
     */
    private void updateVisibility() {

        findViewById(R.id.originDownButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.originUpButton).setVisibility(View.INVISIBLE);

        boolean show1 = (findViewById(R.id.waypoint2Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint3Layout).getVisibility()==View.VISIBLE
                || findViewById(R.id.waypoint4Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint5Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop1DownButton).setVisibility(show1 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.stop1UpButton).setVisibility(View.INVISIBLE);

        boolean show2 = (findViewById(R.id.waypoint3Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint4Layout).getVisibility()==View.VISIBLE
                || findViewById(R.id.waypoint5Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop2DownButton).setVisibility(show2 ? View.VISIBLE : View.INVISIBLE);

        boolean show3 = (findViewById(R.id.waypoint1Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop2UpButton).setVisibility(show3 ? View.VISIBLE : View.INVISIBLE);

        boolean show4 = (findViewById(R.id.waypoint4Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint5Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop3DownButton).setVisibility(show4 ? View.VISIBLE : View.INVISIBLE);

        boolean show5 = (findViewById(R.id.waypoint1Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint2Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop3UpButton).setVisibility(show5 ? View.VISIBLE : View.INVISIBLE);

        boolean show6 = (findViewById(R.id.waypoint5Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop4DownButton).setVisibility(show6 ? View.VISIBLE : View.INVISIBLE);

        boolean show7 = (findViewById(R.id.waypoint1Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint2Layout).getVisibility()==View.VISIBLE
                || findViewById(R.id.waypoint3Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop4UpButton).setVisibility(show7 ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.stop5DownButton).setVisibility(View.INVISIBLE);

        boolean show8 = (findViewById(R.id.waypoint1Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint2Layout).getVisibility()==View.VISIBLE
                || findViewById(R.id.waypoint3Layout).getVisibility()==View.VISIBLE || findViewById(R.id.waypoint4Layout).getVisibility()==View.VISIBLE) ? true : false;
        findViewById(R.id.stop5UpButton).setVisibility(show8 ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.destinationDownButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.destinationUpButton).setVisibility(View.INVISIBLE);

    }

    /**
     * Reveals the lowest-numbered hidden stop row, only for the add button; when all five rows are
     * visible nothing changes.
     */
    private void showNextWaypoint(View view) {
        if (view==findViewById(R.id.newwaypointButton))   {
            if (findViewById(R.id.waypoint1Layout).getVisibility()!=View.VISIBLE) findViewById(R.id.waypoint1Layout).setVisibility(View.VISIBLE); else
            if (findViewById(R.id.waypoint2Layout).getVisibility()!=View.VISIBLE) findViewById(R.id.waypoint2Layout).setVisibility(View.VISIBLE); else
            if (findViewById(R.id.waypoint3Layout).getVisibility()!=View.VISIBLE) findViewById(R.id.waypoint3Layout).setVisibility(View.VISIBLE); else
            if (findViewById(R.id.waypoint4Layout).getVisibility()!=View.VISIBLE) findViewById(R.id.waypoint4Layout).setVisibility(View.VISIBLE); else
            if (findViewById(R.id.waypoint5Layout).getVisibility()!=View.VISIBLE) findViewById(R.id.waypoint5Layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Biases all seven searches toward a box one degree each way around the area's center point:
     * center 47.3, 8.5 gives corners 46.3, 7.5 and 48.3, 9.5. Failures are logged and reported to
     * Crashlytics.
     */
    private void updateBounds() {
        if (area==null) return;
        try {
            RectangularBounds bounds = RectangularBounds.newInstance(new LatLng(area.area_centerpoint1-1, area.area_centerpoint2-1), new LatLng(area.area_centerpoint1+1, area.area_centerpoint2+1));
            originFragment.setLocationBias(bounds);
            stop1Fragment.setLocationBias(bounds);
            stop2Fragment.setLocationBias(bounds);
            stop3Fragment.setLocationBias(bounds);
            stop4Fragment.setLocationBias(bounds);
            stop5Fragment.setLocationBias(bounds);
            destinationFragment.setLocationBias(bounds);
            DebugLog.logBreadcrumb("I=Google_Bounds_OK->"+area.area_centerpoint1+" , "+area.area_centerpoint2+" "+area.area_ref);
        } catch (Exception e) {
            DebugLog.logBreadcrumb("I=Google_Bounds_ERROR->"+area.area_centerpoint1+" , "+area.area_centerpoint2+" "+area.area_ref);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the area spinner from FareEngine.tariffs, plus cached tariffs before login, ranked
     * and labelled, and refreshes the search bias for the current area.
     */
    private void setupAreaSpinner() {

        FontFitTextView backText = (FontFitTextView) findViewById(R.id.backtext);
        backText.setTextColor(Color.BLACK);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (areaSpinner==null)  {
            areaSpinner = findViewById(R.id.areaSpinner);
            areaSpinner.setOnItemSelectedListener(QuotesGoogle.this);
        }

        areas = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        // Current time as hhmm plus the weekday counted from 0 for Sunday: 14:35 on a Monday gives
        // 1435 and 1, passed to the schedule check.
        int hour = calendar.get(Calendar.HOUR_OF_DAY) * 100;
        int minute = calendar.get(Calendar.MINUTE);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        String areasString="";

        for (int i=0;i<FareEngine.tariffs.size();i++)
        {
            tarifdata td=(tarifdata)FareEngine.tariffs.get(i);
            // Rank 200 for the active tariff, 150 for one sharing its area_ref and 100 otherwise;
            // area_pers_surch records whether the tariff's time slot is on now.
            td.sort4quote=100;
            tarifdata current=FareEngine.tariff;
            if (td==current) td.sort4quote=200; //same tariff
            else {
                if (td.area_ref==current.area_ref) td.sort4quote=150; //same region
            }
            if (AppUtils.isScheduleSlotOn(AppUtils.hexToBinary(td.timehex), true, dayOfWeek, hour + minute)) td.area_pers_surch="Y"; else td.area_pers_surch="N";
            areas.add(td);
            // areasString collects ref:seq pairs so that cached tariffs already listed are skipped
            // below.
            areasString=areasString+" "+td.area_ref+":"+td.area_seq;
        }

        if (AppUtils.isLoginDone()==false)  {
            for (int i = 0; i < FareEngine.cachedTariffs.size(); i++) {
                tarifdata td=(tarifdata)FareEngine.cachedTariffs.get(i);
                if (!areasString.contains(td.area_ref+":"+td.area_seq))    {
                    // Cached tariffs get rank 1, placing them below every live tariff.
                    td.sort4quote=1;
                    if (AppUtils.isScheduleSlotOn(AppUtils.hexToBinary(td.timehex), true, dayOfWeek, hour + minute)) td.area_pers_surch="Y"; else td.area_pers_surch="N";
                    areas.add(td);
                }
            }
        }

        // Higher rank sorts first; equal ranks sort by area_desc ignoring case. The typed compare
        // is a helper called by the raw override.
        Collections.sort(areas, new Comparator() {
            public int compare(tarifdata o1, tarifdata o2) {
                if (o1.sort4quote==o2.sort4quote) return o1.area_desc.compareToIgnoreCase(o2.area_desc); else
                if (o1.sort4quote>o2.sort4quote) return -1; else return 1;
            }
            @Override
            public int compare(Object s1, Object s2) {
                return compare((tarifdata)s1, (tarifdata)s2);
            }
        });

        // Only the first build picks a default; a later rebuild keeps the current area.
        if (area==null && areas.size()>0) area=(tarifdata) areas.get(0);

        ArrayList spinnerArray = new ArrayList();


        for (int i = 0; i < areas.size(); i++) {
            tarifdata td = (tarifdata) areas.get(i);
            String description = td.area_desc + ":" + td.area_tarifuserdesc;
            // Entries whose time slot is off get the nightholidaysurch resource text appended to
            // their label.
            if (td.area_pers_surch.equals("N")) description +=  " "+AppUtils.getResourceString(R.string.nightholidaysurch);
            spinnerArray.add(description);
        }

        updateBounds();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.adapter_quotespinner, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting the adapter normally makes the spinner report its initial selection through
        // onItemSelected, which then sets area to that entry.
        areaSpinner.setAdapter(spinnerArrayAdapter);

    }

    /**
     * Stores the map and centres it at zoom 16 on the last known location when there is one. Map
     * type 1 is the normal road map.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        googleMap.setMapType(1);
        if (AppUtils.previousLocation!=null) {
            LatLng coordinates = new LatLng(AppUtils.previousLocation.getLatitude(), AppUtils.previousLocation.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder().target(coordinates).zoom(16).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logBreadcrumb("I=backgroundQuotes");
    }

    /**
     * Stores the selected area, publishes its ref and seq to FareEngine and AppUtils, and
     * refreshes the autocomplete bias. The quote is recalculated only while a result is
     * shown.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes areas directly, because the spinner labels were built from it in the same
        // order.
        area=(tarifdata) areas.get(pos);
        FareEngine.selectedAreaRef = area.area_ref;
        FareEngine.selectedAreaSeq = area.area_seq;
        AppUtils.setAreas(FareEngine.selectedAreaRef, FareEngine.selectedAreaSeq);

        // Re-pricing keeps the fetched route and the adjusted speed; no new directions request is
        // made.
        if (findViewById(R.id.resultContainer).getVisibility()==View.VISIBLE) {
            calculateQuote(false);
        }

        updateBounds();
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only error results for request code 100 are logged, as breadcrumbs carrying the status.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==autocompleteRequestCode) {
            if (resultCode!=RESULT_OK && resultCode==PlaceAutocompleteActivity.RESULT_ERROR) {
                DebugLog.logBreadcrumb(PlaceAutocomplete.getResultStatusFromIntent(data).toString());
            }
        }
    }


    /**
     * A saved GOOGLE or WAZE choice skips the chooser and goes straight to showWaypointList.
     * Otherwise a chooser appears whose options save the choice, schedule a bottom toast three
     * seconds later, open the waypoint list and dismiss the chooser; a failure shows an install
     * snackbar.
     */
    public void chooseNavigation(String sLat,String sLon)    {
        String navigationOption=AppUtils.getLoginString("NAVIGATIONOPTION");

        if (navigationOption.equals("WAZE")) {
            showWaypointList();
            return;
        }
        if (navigationOption.equals("GOOGLE")) {
            showWaypointList();
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(QuotesGoogle.this);
        LayoutInflater inflater = (LayoutInflater)MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_navigationchoose, null);

        TextView chooseNavigation=(MTextView) dialogView.findViewById(R.id.chooseNavigation);
        MTextView wazeNavigation = (MTextView) dialogView.findViewById(R.id.wazeNavigation);
        MTextView googleMapsNavigation = (MTextView) dialogView.findViewById(R.id.googleMapsNavigation);
        RadioButton googleOption=(RadioButton)dialogView.findViewById(R.id.googleOption);
        RadioButton wazeOption=(RadioButton)dialogView.findViewById(R.id.wazeOption);
        // The radio buttons uncheck each other and forward to the matching text option's click
        // handler.
        googleOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleOption.setChecked(true);
                wazeOption.setChecked(false);
                googleMapsNavigation.performClick();
            }
        });
        wazeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleOption.setChecked(false);
                wazeOption.setChecked(true);
                wazeNavigation.performClick();
            }
        });

        dialogBuilder.setView(dialogView);

        chooseNavigation.setText(AppUtils.translate("Choose Option","LBL_CHOOSE_OPTION"));
        googleMapsNavigation.setText(AppUtils.translate("Google map navigation","LBL_NAVIGATION_GOOGLE_MAP"));
        wazeNavigation.setText(AppUtils.translate("Waze navigation","LBL_NAVIGATION_WAZE"));

        googleMapsNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.setLoginString("NAVIGATIONOPTION", "GOOGLE");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showGravityToast(AppUtils.getResourceString(R.string.annete), false, 2,Toast.LENGTH_SHORT);
                        }
                    }, 3000);
                    showWaypointList();
                    navigationDialog.dismiss();
                }   catch (Exception e) { AppUtils.showSnackbar(wazeNavigation,AppUtils.translate("Please install Google Maps in your device.","LBL_INSTALL_GOOGLE_MAPS"));}
            }
        });
        wazeNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.setLoginString("NAVIGATIONOPTION", "WAZE");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showGravityToast(AppUtils.getResourceString(R.string.annete), false, 2,Toast.LENGTH_SHORT);
                        }
                    }, 3000);
                    showWaypointList();
                    navigationDialog.dismiss();
                }   catch (Exception e) { AppUtils.showSnackbar(wazeNavigation,AppUtils.translate("Please install Waze navigation app in your device.","LBL_INSTALL_WAZE"));}
            }
        });

        navigationDialog = dialogBuilder.create();
        // The chooser is switched to right-to-left layout when AppUtils.isCountryMatch() is true.
        if (AppUtils.isCountryMatch()) AppUtils.setDialogRtl(navigationDialog);
        navigationDialog.show();
        navigationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtils.hideKeyboardFor(MyApp.getAppContext());
            }
        });

        String savedOption=AppUtils.getLoginString("NAVIGATIONOPTION");

        if (savedOption.equals("")==false) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (navigationDialog!=null && navigationDialog.isShowing()) {
                        if (savedOption.equals("GOOGLE")) googleMapsNavigation.performClick();
                        if (savedOption.equals("WAZE")) wazeNavigation.performClick();
                    }
                }
            }, 2000);
        }


    }

    /**
     * Opens the navigation chooser, explaining it first until the neutral button stores
     * NAVIGATIONHELPALREADYSHOWN; both buttons continue to chooseNavigation.
     */
    public void navigationClick(View aView)    {
        if (AppUtils.getLoginString("NAVIGATIONHELPALREADYSHOWN").equals("Y") == false)    {
            TextView message = AppUtils.createLabelView(AppUtils.getResourceString(R.string.navigationandtripexpl));
            AlertDialog.Builder dlgAlertInfo = new AlertDialog.Builder(QuotesGoogle.this);
            dlgAlertInfo.setCustomTitle(message);
            dlgAlertInfo.setMessage(AppUtils.getResourceString(R.string.showwaypoint));
            dlgAlertInfo.setCancelable(true);
            dlgAlertInfo.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chooseNavigation(AppUtils.getLoginString("QUOTESTOLAT"),AppUtils.getLoginString("QUOTESTOLON"));
                }
            });
            dlgAlertInfo.setNeutralButton(AppUtils.getResourceString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.setLoginString("NAVIGATIONHELPALREADYSHOWN", "Y");
                    chooseNavigation(AppUtils.getLoginString("QUOTESTOLAT"),AppUtils.getLoginString("QUOTESTOLON"));
                }
            });
            AlertDialog alertInfo = dlgAlertInfo.create();
            alertInfo.setCanceledOnTouchOutside(true);
            if (isFinishing() == false) {
                alertInfo.show();
            }
            AppUtils.styleAppCompatDialogButtons(alertInfo);
        } else chooseNavigation(AppUtils.getLoginString("QUOTESTOLAT"),AppUtils.getLoginString("QUOTESTOLON"));

    }

    /**
     * The button's tag is the row index used by moveWaypoint, so a tag that is not an integer
     * throws. Results are cleared first because the stop order changes.
     */
    public void upWaypoint(View aView) {
        clearResults();
        moveWaypoint(Integer.parseInt(aView.getTag().toString()), -1);
    }

    /**
     * Same as upWaypoint, moving the row toward the destination instead.
     */
    public void downWaypoint(View aView) {
        clearResults();
        moveWaypoint(Integer.parseInt(aView.getTag().toString()), +1);
    }

    // Index 0 and 1 both point to the origin row, 2..6 to the stops and 7 to the destination row.
    private void moveWaypoint(int i, int value) {

        ArrayList<LinearLayout> o= new ArrayList<LinearLayout>();
        o.add((LinearLayout) findViewById(R.id.originLayout));
        o.add((LinearLayout) findViewById(R.id.originLayout));
        o.add((LinearLayout) findViewById(R.id.waypoint1Layout));
        o.add((LinearLayout) findViewById(R.id.waypoint2Layout));
        o.add((LinearLayout) findViewById(R.id.waypoint3Layout));
        o.add((LinearLayout) findViewById(R.id.waypoint4Layout));
        o.add((LinearLayout) findViewById(R.id.waypoint5Layout));
        o.add((LinearLayout) findViewById(R.id.destinationLayout));

        // Walks from the neighbour in the given direction and swaps with the first visible stop
        // row; the bounds 2 to 6 keep origin and destination out. Moving index 4 up with row 3
        // hidden and row 2 visible swaps stop three with stop one; no visible row means no change.
        for (int k=i+value;(k>1 && k<o.size()-1);k=k+value)  {
            if (o.get(k).getVisibility()!=View.VISIBLE)   {
                continue;
            }
            ArrayList<AutocompleteSupportFragment> fragments= new ArrayList<AutocompleteSupportFragment>();
            fragments.add(originFragment);
            fragments.add(originFragment);
            fragments.add(stop1Fragment);
            fragments.add(stop2Fragment);
            fragments.add(stop3Fragment);
            fragments.add(stop4Fragment);
            fragments.add(stop5Fragment);
            fragments.add(destinationFragment);

            AutocompleteSupportFragment First = fragments.get(i);
            AutocompleteSupportFragment Second = fragments.get(k);

            EditText FirstText = (EditText)First.getView().findViewById(R.id.places_autocomplete_search_input);
            EditText SecondText = (EditText)Second.getView().findViewById(R.id.places_autocomplete_search_input);

            String prevValue=FirstText.getText().toString();
            // Watchers are silenced during the swap, so moving an empty row's blank text in does
            // not make a watcher clear the place being moved.
            autocompleteReady = false;
            FirstText.setText(SecondText.getText().toString());
            SecondText.setText(prevValue);
            autocompleteReady = true;

            String prevHValue=FirstText.getHint().toString();
            FirstText.setHint(SecondText.getHint().toString());
            SecondText.setHint(prevHValue);

            ArrayList latls= new ArrayList<LatLng>();
            latls.add(originLatLng);
            latls.add(originLatLng);
            latls.add(stop1LatLng);
            latls.add(stop2LatLng);
            latls.add(stop3LatLng);
            latls.add(stop4LatLng);
            latls.add(stop5LatLng);
            latls.add(destinationLatLng);

            // Coordinates and addresses follow the text, but only stop indices 2 to 6 are written,
            // so origin and destination keep theirs. Stored WAYPOINT strings are left alone here;
            // fetchQuote rewrites them on the next quote.
            LatLng prevLatLng=(LatLng)latls.get(i);
            LatLng newLatLng=(LatLng)latls.get(k);
            if (i==2) stop1LatLng=newLatLng;
            if (k==2) stop1LatLng=prevLatLng;
            if (i==3) stop2LatLng=newLatLng;
            if (k==3) stop2LatLng=prevLatLng;
            if (i==4) stop3LatLng=newLatLng;
            if (k==4) stop3LatLng=prevLatLng;
            if (i==5) stop4LatLng=newLatLng;
            if (k==5) stop4LatLng=prevLatLng;
            if (i==6) stop5LatLng=newLatLng;
            if (k==6) stop5LatLng=prevLatLng;

            ArrayList addr= new ArrayList<String>();
            addr.add(originAddress);
            addr.add(originAddress);
            addr.add(stop1Address);
            addr.add(stop2Address);
            addr.add(stop3Address);
            addr.add(stop4Address);
            addr.add(stop5Address);
            addr.add(destinationAddress);

            String prevAddrValue=(String)addr.get(i);
            String newAddrValue=(String)addr.get(k);

            //hide clear buttons
            findViewById(R.id.originClearButton).setVisibility(View.GONE);
            findViewById(R.id.stop1ClearButton).setVisibility(View.GONE);
            findViewById(R.id.stop2ClearButton).setVisibility(View.GONE);
            findViewById(R.id.stop3ClearButton).setVisibility(View.GONE);
            findViewById(R.id.stop4ClearButton).setVisibility(View.GONE);
            findViewById(R.id.stop5ClearButton).setVisibility(View.GONE);
            findViewById(R.id.destinationClearButton).setVisibility(View.GONE);

            if (i==2) stop1Address=newAddrValue;
            if (k==2) stop1Address=prevAddrValue;
            if (i==3) stop2Address=newAddrValue;
            if (k==3) stop2Address=prevAddrValue;
            if (i==4) stop3Address=newAddrValue;
            if (k==4) stop3Address=prevAddrValue;
            if (i==5) stop4Address=newAddrValue;
            if (k==5) stop4Address=prevAddrValue;
            if (i==6) stop5Address=newAddrValue;
            if (k==6) stop5Address=prevAddrValue;


            // Only one swap happens per tap.
            break;
        }

    }

    /**
     * Static and bound to MyApp.getCurrentActivity(). A stop count of 0 navigates straight to the
     * stored destination; otherwise it lists WAYPOINT0 up to the count, plus WAYPOINT6 when set,
     * so a count of 2 gives four entries.
     */
    public static void showWaypointList() {
        String last=AppUtils.getLoginString("WAYPOINT");
        final int lastInt=AppUtils.parseIntOrDefault(0, last);
        String destination_lat=AppUtils.getLoginString("WAYPOINTLAT6");
        String destination_lon=AppUtils.getLoginString("WAYPOINTLON6");

        if (lastInt==0) {
            startNavigation(destination_lat,destination_lon);
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MyApp.getCurrentActivity());
        LayoutInflater inflater = (LayoutInflater)MyApp.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_waypoint, null);

        TextView dialogWaypointMCardTitle=(MTextView) dialogView.findViewById(R.id.dialogWaypointMCardTitle);
        RecyclerView listView = (RecyclerView)dialogView.findViewById(R.id.listWaypoint);
        // Orientation 1 is vertical, drawing a divider between list rows.
        listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), 1));
        dialogBuilder.setView(dialogView);

        dialogWaypointMCardTitle.setText(AppUtils.getResourceString(R.string.selectdestination));

        //Create adapter to show the list on the view
        ArrayList values=new ArrayList<String>();
        for (int i=0;i<=lastInt;i++)    {
            values.add(AppUtils.getLoginString("WAYPOINT" + i));
        }
        String destination_address=AppUtils.getLoginString("WAYPOINT6");
        if (destination_address.equals("")==false) values.add(destination_address);

        WaypointAdapter waypointAdapter =
                new WaypointAdapter(MyApp.getCurrentActivity(), values);
        listView.setAdapter(waypointAdapter);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The adapter receives the dialog only after it has been shown.
        waypointAdapter.setDialog(dialog);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtils.hideKeyboard(MyApp.getCurrentActivity());
            }
        });

    }

    /**
     * Launches navigation to lat,lon with the saved choice: WAZE opens a waze: link, GOOGLE a
     * google.navigation intent bound to the maps package. Launch failures are ignored, and an
     * empty choice does nothing.
     */
    public static void startNavigation(final String lat,final String lon) {
        String navigationOption=AppUtils.getLoginString("NAVIGATIONOPTION");
        if (navigationOption.equals("WAZE"))  {
            String url = "waze://?ll="+lat+","+lon+"&navigate=yes";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                MyApp.getCurrentActivity().startActivity(intent);
            } catch (Exception e)   {
            }
        }
        if (navigationOption.equals("GOOGLE")) {
            String uri = "google.navigation:q="+lat+","+lon;
            Uri intentUri = Uri.parse(uri);
            Intent i = new Intent(Intent.ACTION_VIEW, intentUri);
            i.setPackage("com.google.android.apps.maps");
            try {
                MyApp.getCurrentActivity().startActivity(i);
            } catch (Exception e)   {
            }

        }
    }

}
