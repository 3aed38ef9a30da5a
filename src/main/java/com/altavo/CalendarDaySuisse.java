/*
 * Shows one calendar day as a time grid split into two or three columns (mode), draws stored
 * entries on it as coloured text views, and exports the view as a one-page PDF. The scroll view's
 * first layout sets scale, in pixels per minute; then layoutColumns places the hour rows and
 * loadEntries reads the day on a background thread. On the UI thread each entry goes through
 * layoutEntry, which cuts it across columns through addEntryView, and the entries of one shift are
 * merged into a synthetic Shift_ entry. The day buttons move currentDay and calendar together
 * before reloading, and printClicked ends in exportPdf.
 */
package com.altavo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.MutableDateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarDaySuisse extends AppCompatActivity {

    Context context = null;
    /**
     * Date shown, kept in step with currentDay by the day buttons; cloned to get the first and
     * last millisecond of the shown day when entries are clipped to it.
     */
    private Calendar calendar = null;

    /**
     * Last seek-bar progress; it is applied as the column height only when the user lifts the
     * finger.
     */
    private int layoutHeight = 1;
    AppDatabase database = null;
    private List entries = null;
    /**
     * Incremented by every loadEntries call on the UI thread. Only the load whose number is still
     * current draws its entries.
     */
    private int loadGeneration = 0;
    /**
     * Shown day as whole days since local midnight of 1970-01-01, compared with the day numbers
     * that entries carry in title and subtitle.
     */
    long currentDay = 0;
    /**
     * Day number at creation; loadEntries deletes entries older than this day minus the retention
     * days, whatever day is shown.
     */
    long todayDay = 0;
    Typeface font;
    ImageView backButton;
    TextView printStatus;

    /**
     * lastHeight and previousHeight hold the scroll view's last two measured heights; -1 means no
     * layout has happened yet, which the layout listener in onCreate uses to initialise the seek
     * bar exactly once.
     */
    int lastHeight = 0;
    int previousHeight = -1;
    /**
     * Pixels per minute: measured scroll-view height divided by the minutes of one column. Every
     * vertical position and height on the grid is minutes times scale.
     */
    double scale = 1.0;

    /**
     * Set in onCreate to 3 or 2, so one column covers 1440 / mode minutes, either 480 or 720.
     */
    int mode = 3;     // number of columns the day is split into
    private ImageView prevDayButton;
    private ImageView nextDayButton;
    private FontFitTextView dateText;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector=null;

    private ScrollView scrollView;
    private RelativeLayout container;

     /**
      * Pinch factor applied to the whole scroll view, kept between 0.1 and 5.0 by ScaleListener.
      */
     private float zoom = 1.0f;
    /**
     * Set in onCreate; picks the login filter in loadEntries, indents normal entries and gates the
     * shift overlay and the session panel.
     */
    boolean passwordOk = false;

    /**
     * Last Shift_ view created by the current load; reset at the start of loadEntries and clicked
     * after drawing so its session fills the summary area.
     */
    FontFitTextView shiftView = null;

    /**
     * Positions the hour rows of all three column pairs for the current mode and scale, then sizes
     * the scroll view to one column's minutes. With mode 3 and scale 1.5 the height is 480 * 1.5 =
     * 720 px; 1440 / mode is integer division.
     */
    private void layoutColumns() {

        applyRowMargins((RelativeLayout) findViewById(R.id.LayoutTimeColumn1), (RelativeLayout) findViewById(R.id.LayoutColumn1));
        applyRowMargins((RelativeLayout) findViewById(R.id.LayoutTimeColumn2), (RelativeLayout) findViewById(R.id.LayoutColumn2));
        applyRowMargins((RelativeLayout) findViewById(R.id.LayoutTimeColumn3), (RelativeLayout) findViewById(R.id.LayoutColumn3));

        ScrollView scrollView = (ScrollView) findViewById(R.id.calendarscrollview);
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();

        marginLayoutParams.height = (int) (1440 / mode * scale);
        scrollView.setLayoutParams(marginLayoutParams);
    }

    /**
     * Places the hour rows of one time column and of its entry column. Index i maps to hour i / 2
     * (integer division), so children come two per hour. Children that belong to another column in
     * this mode are hidden, and m is the first index a column keeps, so its first hour sits at
     * offset 0.
     */
    private void applyRowMargins(RelativeLayout timeColumn,RelativeLayout column) {

        double width1 = scale;
        int size = timeColumn.getChildCount();

        // Mode 2 splits the indices at 24, mode 3 at 16 and 32, so the time columns keep hours
        // 0–11 and 12 onwards, or 0–7, 8–15 and 16 onwards.
        for (int i = size - 1; i >= 0; i--) {
            View child = timeColumn.getChildAt(i);
            int m= 0; // start morning
            if (mode==2&&i<24&&timeColumn==findViewById(R.id.LayoutTimeColumn2)) {
                child.setVisibility(View.GONE);
                continue;
            } else if(mode==2&&i>=24&&timeColumn==findViewById(R.id.LayoutTimeColumn1)) {
                child.setVisibility(View.GONE);
                continue;
            }
            if (mode==3&&i>=16&&timeColumn==findViewById(R.id.LayoutTimeColumn1)) {
                child.setVisibility(View.GONE);
                continue;
            } else if(mode==3&&i<16&&timeColumn==findViewById(R.id.LayoutTimeColumn2)) {
                child.setVisibility(View.GONE);
                continue;
            }
            else
            if(mode==3&&i>=32&&timeColumn==findViewById(R.id.LayoutTimeColumn2)) {
                child.setVisibility(View.GONE);
                continue;
            }
            else if(mode==3&&i<32&&timeColumn==findViewById(R.id.LayoutTimeColumn3)) {
                child.setVisibility(View.GONE);
                continue;
            }
            else
            {
                // Reached only for children the column keeps; m is subtracted below so the
                // column's first kept row starts at the top.
                if(mode==2&&timeColumn==findViewById(R.id.LayoutTimeColumn2)) {
                    m=24;
                }

                if(mode==3&&timeColumn==findViewById(R.id.LayoutTimeColumn2)) {
                    m=16;
                }
                if(mode==3&&timeColumn==findViewById(R.id.LayoutTimeColumn3)) {
                    m=32;
                }
            }


            String tag= (String) child.getTag();
            if (tag != null && tag.equals("padding")) {
                // Worked example: mode 3, column 2, i = 19, scale 1.5 gives (19 - 16) / 2 = 1
                // hour, so 60 * 1.5 = 90 px.
                int topMargin = (int) ((i - m) / 2 * 60 * width1);
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                params.topMargin = topMargin;
                if(i==0) {
                    Log.e("MTC->padding", topMargin+"");
                }
                child.setLayoutParams(params);
            }
            
            tag= (String) child.getTag();
            if (tag != null && tag.equals("margin")) {
                 RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(child.getLayoutParams());

                // Uses i + 1, so an odd index gets the offset of the next hour: i = 19 in column 2
                // of mode 3 gives (20 - 16) / 2 = 2 hours, 180 px at scale 1.5.
                params.setMargins(0,(int) ((i+1 - m) / 2 * 60 * width1),0,0);

                child.setLayoutParams(params);
            }
        }

        // Rows of the entry column; the entry views carry the tag remove, match neither tag and
        // keep the positions addEntryView gave them.
        for (int i = column.getChildCount() - 1; i >= 0; i--) {
            View child = column.getChildAt(i);

            String tag= (String) child.getTag();
            if (tag != null && tag.equals("padding")) {

                // Hour times 60 minutes plus 20, all scaled: i = 5 at scale 2 gives (2 * 60 + 20)
                // * 2 = 280 px. These rows are kept invisible but still take space.
                int topPadding = (int) ((i / 2 * 60+20) * width1);

                child.setPadding(0,topPadding,0,0);
                child.setVisibility(View.INVISIBLE);

            }

            tag= (String) child.getTag();
            if (tag != null && tag.equals("margin")) {
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(child.getLayoutParams());

                int px = (int) ((i + 1) / 2 * 60 * width1);
                // A zero offset, as for i = 0, is raised to 1 px.
                if (px == 0) {
                    px = 1;
                }
                params.setMargins(0, px, 0, 0);
                child.setLayoutParams(params);
            }
        }

        timeColumn.requestLayout();
        column.requestLayout();
    }

    // toast with date of first calendar entry ever.
    private void showFirstEntryDate() {
        // Stored millisecond timestamp of the first entry; 0, also the default when the key is
        // absent, means nothing is stored yet, so a hint text is shown instead of a date.
        SharedPreferences cp = MyApp.getAppContext().getSharedPreferences("CALENDARPREFERENCES", MODE_PRIVATE);
        long firstTime = 0l;
        firstTime = cp.getLong("VERYFIRSTCALENDARDENTRY", 0l);
        String msg;
        if (firstTime == 0) {
            msg = AppUtils.getResourceString(R.string.uploadbeforecalendar);

        } else {
            Date date = new Date(firstTime);
            DateFormat df2 = DateFormat.getDateInstance(DateFormat.LONG);
            String f = df2.format(date);
            String t = new SimpleDateFormat("H:mm").format(date);
            msg = AppUtils.getResourceString(R.string.firstdayavailable) + "   " + f + " " + t;
        }
        showToast(msg);
    }

    /**
     * Creates one text view for the part of an entry that starts minuteOffset minutes after
     * midnight and adds it to the column holding that offset. The colour code picks the look and
     * the click action. Returns 0 when the part fits in its column; otherwise minutes are cut at
     * the column end and the next column number is returned for layoutEntry to continue with.
     */
    private int addEntryView(int minuteOffset, int minutes, CalendarEntry ci) {

        ViewGroup r = (RelativeLayout) findViewById(R.id.LayoutColumn1); // morning
        if (mode == 2 && minuteOffset >= 720) {
            r = (RelativeLayout) findViewById(R.id.LayoutColumn2); //  afternoon
        }
        if (mode == 3 && minuteOffset >= 480) {
            r = (RelativeLayout) findViewById(R.id.LayoutColumn2); // afternoon
        }
        if (mode == 3 && minuteOffset >= 960) {
            r = (RelativeLayout) findViewById(R.id.LayoutColumn3); // evening
        }


        final FontFitTextView txtbtn = new FontFitTextView(this);
        txtbtn.setGravity(Gravity.CENTER);
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // S, O and Shift views override this with 50 or 1 px and a 45 px width, so when logged in
        // they fit into this 100 px gap beside the normal entries.
        lp.leftMargin = passwordOk ? 100 : 0;

        // Set by the types that attach their own click listener; if it is still false at the end,
        // a default dialog showing the location is attached.
        boolean handled = false;

        String color = ci.getColor();
        // Idle
        if (color.equals("I")) {
            String idleType = "";
            // The location holds key=value lines. A line without '=' or a value shorter than three
            // characters throws and leaves idleType empty.
            String[] info = ci.getLocation().split("\n");
            try {
                for (String line : info) {
                    if (line.startsWith("IDLETYPE")) {
                        // Keep only first 3 characters.
                        idleType = line.split("=")[1].substring(0, 3);
                        break;
                    }
                }
            } catch (Exception ex) {
                idleType="";
            }
            int styleColor = AppUtils.getStatusColor(idleType);
            txtbtn.setBackgroundColor(styleColor);
            txtbtn.setTextColor(Color.BLACK);
            txtbtn.setText(ci.getNotes());
            txtbtn.setIncludeFontPadding(false);
            txtbtn.setGravity(Gravity.LEFT);
        }

        if (color.equals("C")) {
            txtbtn.setBackgroundColor(Color.RED);
            txtbtn.setTextColor(Color.WHITE);
            txtbtn.setText(ci.getNotes());
            txtbtn.setIncludeFontPadding(false);
            txtbtn.setGravity(Gravity.LEFT);
        }

        if (color.equals("T")) {
            txtbtn.setTextColor(AppUtils.getAccentColor());
            int styleColor = AppUtils.getTrafficColor();
            txtbtn.setBackgroundColor(styleColor);

            txtbtn.setText(ci.getNotes());
            txtbtn.setIncludeFontPadding(false);
            txtbtn.setGravity(Gravity.LEFT);
        }

        // Interval entry, shown with its start and end time.
        if (color.equals("P")) {
            String txt = ci.getNotes();
            Date startDate = new Date(ci.getStartTime());
            String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(startDate);
            Date endDate = new Date(ci.getEndTime());
            String edate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(endDate);
            // Text is the notes, then the start as long date with short time and the end in
            // parentheses; the same string is shown again in the click dialog.
            final String a = txt + "\n" + date + " (" + edate + ")";
            // Background colour is chosen from the notes text.
            int styleColor = AppUtils.getTypeColor(txt);
            txtbtn.setBackgroundColor(styleColor);
            txtbtn.setTextColor(Color.BLACK);
            txtbtn.setText(a);
            txtbtn.setIncludeFontPadding(false);
            txtbtn.setGravity(Gravity.LEFT);

            txtbtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView alertTitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.popuptitle));

                    new AlertDialog.Builder(CalendarDaySuisse.this.context)
                            .setCustomTitle(alertTitle)
                            .setCancelable(true)
                            .setMessage(a)
                            .setPositiveButton(AppUtils.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // DoNothing
                                }
                            }).create().show();
                }
            });
            handled = true;
        }

        // Session start
        if (color.equals("S")) {
            lp.leftMargin = 50;
            txtbtn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtbtn.setBackgroundColor(Color.LTGRAY);
            txtbtn.setTextColor(Color.BLACK);
            txtbtn.setWidth(45);

            // Labelled block: every break leaves handled false, so the default location dialog is
            // attached instead of the session dialog.
            sessionStart:
            {
                // sessionid is in notes.
                final String s;
                try {
                    s = ci.getNotes();
                    if (s == null) {
                        break sessionStart;
                    }
                    // Notes hold the session id here, because loadEntries writes the parsed
                    // SESSION= value into the notes of S entries before layout.
                    Session sn = DebugLog.findSession(s);
                    if (sn == null) {
                        txtbtn.setText(ci.getNotes());
                    }

                    if (sn == null) {
                        break sessionStart;
                    }

                    // Display the text vertically, one character per line.
                    String stripped = sn.reserve08.substring(0,Math.min(12,sn.reserve08.length()));
                    String txt = ci.getNotes() + " " + stripped;
                    StringBuilder sb = new StringBuilder();
                    sb.append(txt.charAt(0));

                    for (int i = 1; i < txt.length(); i++) {
                        sb.append("\n" + txt.charAt(i));
                    }

                    txtbtn.setText(sb.toString());
                } catch (Exception ex) {
                    break sessionStart;
                }

                // Click session start displays start dialog of session.
                try {
                    txtbtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The session is looked up again at click time; if it is gone by then
                            // the click does nothing.
                            Session sn = DebugLog.findSession(s);
                            if (sn == null) {
                                return;
                            }
                            // Show the session info in the header.
                            showSessionInfo(sn);

                            LinearLayout csl = new LinearLayout(MyApp.getAppContext());
                            csl = AppUtils.fillSessionLayout(csl, sn, null, true);
                            if (csl != null) {
                                TextView alertTitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.popuptitle));

                                final Dialog dialog2 = new AlertDialog.Builder(CalendarDaySuisse.this.context)
                                        .setCustomTitle(alertTitle)
                                        .setCancelable(true)
                                        .setView(csl)
                                        .setPositiveButton(AppUtils.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // DoNothing
                                            }
                                        }).create();
                                dialog2.show();

                                dialog2.getWindow().setBackgroundDrawableResource(android.R.color.black);
                            }
                        }
                    });
                } catch (Exception e) {
                }
                handled = true;
            }
        }

        if (color.equals("O")) {
            lp.leftMargin = 50;
            txtbtn.setText(ci.getNotes());
            txtbtn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtbtn.setBackgroundColor(Color.LTGRAY);
            txtbtn.setTextColor(Color.BLACK);
            txtbtn.setWidth(45);
            handled = true;
        }

        if (color.startsWith("Shift")) {
            lp.leftMargin = 1;
            txtbtn.setText(ci.getNotes());
            txtbtn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            txtbtn.setBackgroundColor(Color.LTGRAY);
            txtbtn.setTextColor(Color.BLACK);
            txtbtn.setWidth(45);

            // Key is the colour without the Shift_ prefix; it indexes both DebugLog caches read on
            // click.
            final String shiftKey = color.replaceAll("Shift_","");
            shiftView = txtbtn;
            txtbtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Session sn = (Session) DebugLog.stringCache.get(shiftKey);
                    String lastResTime=null;
                    try {
                        lastResTime = (String)DebugLog.objectCache.get(shiftKey);
                    }catch (Exception ex) {
                    }
                    // A cached value is stored under LASTRESTIME and committed even when no
                    // session is found afterwards.
                    if(lastResTime!=null) {
                        AppUtils.prefsEditor.putString("LASTRESTIME", lastResTime);
                        AppUtils.prefsEditor.commit();
                    }

                    if (sn == null) {
                        return;
                    }

                    DebugLog.logBreadcrumb("I=Dummytotsession->" + shiftKey + " " + sn.reserve09 + " " + lastResTime);

                    // Show the session info in the header.
                    showSessionInfo(sn);
                    LinearLayout csl = new LinearLayout( MyApp.getAppContext());
                    ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    csl.setLayoutParams(l);

                    csl = AppUtils.fillSessionLayout(csl, sn, null, true);

                    if (csl != null) {

                        LinearLayout sl = (LinearLayout) findViewById(R.id.LayoutSummaryInformation);

                        // Fills the summary area of the layout when it exists; only without it is
                        // a dialog shown.
                        if (sl != null) {
                            sl.removeAllViews();
                            sl.addView(csl);
                        } else
                        {
                            TextView alertTitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.popuptitle));

                            final Dialog dialog2 = new AlertDialog.Builder(CalendarDaySuisse.this.context)
                                    .setCustomTitle(alertTitle)
                                    .setCancelable(true)
                                    .setView(csl)
                                    .setPositiveButton( AppUtils.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // DoNothing
                                        }
                                    }).create();

                            dialog2.show();
                            dialog2.getWindow().setBackgroundDrawableResource(android.R.color.black);
                        }
                    }
                }
            });
            handled = true;
        }
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Position inside the column: minutes after the column start times scale. Mode 3, offset
        // 600 (10:00), scale 1.5 lands in column 2 at (600 - 480) * 1.5 = 180 px.
        double m = (int) (minuteOffset * scale);
        int column = 1;

        // in multimode
        if (mode == 2 && minuteOffset >= 720) {
            m = (int) ((minuteOffset - 720) * scale);
            column = 2;
        }

        if (mode == 3 && minuteOffset >= 480) {
            m = (int) ((minuteOffset - 480) * scale);
            column = 2;
        }
        if (mode == 3 && minuteOffset >= 960) {
            m = (int) ((minuteOffset - 960) * scale);
            column = 3;
        }

        // A top margin of 0 is replaced by 1, as for the row margins.
        if ((int) m == 0) {
            m = 1;
        }

        lp.topMargin = (int)  m;
        txtbtn.setLayoutParams(lp);

        txtbtn.setPadding(passwordOk ? 24 : 0, 0, 0, 0);

        // Parts shorter than 2 minutes still get a height of 2 * scale px.
        if (minutes < 2) minutes = 2;

        // entry runs past this column: cut it here and continue in the next column
        int nextColumn = 0;
        // Uses >=, so a part ending exactly at the column end also reports the next column;
        // layoutEntry then finds no minutes left. Mode 3, offset 450, 90 minutes: 540 >= 480, so
        // 30 minutes are drawn here and 2 is returned. In the last column the returned number
        // exceeds mode.
        if (minuteOffset + minutes >= 1440 / mode * column) {
            minutes = 1440 / mode * column - minuteOffset;
            nextColumn = column + 1;
        }

        // Height covers only the minutes inside this column.
        int h = (int) (minutes * scale);

        txtbtn.setMaxLines(-1);
        txtbtn.setHeight(h);
        txtbtn.setMinTextSize(1);

        // Larger than possible real value to force to break into multiline strings.
        txtbtn.setTextSize(90000);
        ViewTreeObserver vto = txtbtn.getViewTreeObserver();
        {
            // Runs once, after the view's first layout, and sets the same text again; the listener
            // removes itself first so later layouts don't repeat it.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver vto = txtbtn.getViewTreeObserver();
                    vto.removeOnGlobalLayoutListener(this);
                    String text = txtbtn.getText().toString();
                    txtbtn.setText(text);
                }
            });
        }
        // loadEntries removes exactly the views with this tag when the day is redrawn.
        txtbtn.setTag("remove");

        if (!(handled)) {
            txtbtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView alertTitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.popuptitle));

                    new AlertDialog.Builder(CalendarDaySuisse.this.context)
                            .setCustomTitle(alertTitle)
                            .setCancelable(true)
                            .setMessage(ci.getLocation())
                            .setPositiveButton(AppUtils.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // DoNothing
                                }
                            }).create().show();
                }
            });
        }

        r.addView(txtbtn);
        return nextColumn;
    }

    /**
     * Clears the entries drawn by the previous load, then on a named thread deletes entries older
     * than the retention window, reads the shown day and, when a login is done, adds the still
     * open session as an O entry. Drawing is posted to the UI thread and skipped when a newer load
     * has started, so quick day switching draws only the last day.
     */
    private void loadEntries() {
        shiftView = null;
        // clear existing views
        for (int idx = container.getChildCount() - 1; idx >= 0; idx--) {
            View v = container.getChildAt(idx);
            String tag = (String) v.getTag();
            if (tag != null && tag.equals("remove")) {
                container.removeView(v);
            }
        }

        RelativeLayout r = (RelativeLayout) findViewById(R.id.LayoutColumn2); //  afternoon
        for (int idx = r.getChildCount() - 1; idx >= 0; idx--) {
            View v = r.getChildAt(idx);
            String tag = (String) v.getTag();
            if (tag != null && tag.equals("remove")) {
                r.removeView(v);
            }
        }

        r = (RelativeLayout) findViewById(R.id.LayoutColumn3); // evening
        for (int idx = r.getChildCount() - 1; idx >= 0; idx--) {
            View v = r.getChildAt(idx);
            String tag = (String) v.getTag();
            if (tag != null && tag.equals("remove")) {
                r.removeView(v);
            }
        }

        // Without login both filters are -1; with login parseInt needs the stored database value
        // to be numeric.
        final String idString =passwordOk?AppUtils.getLoginId():"-1";
        final int id = Integer.parseInt(passwordOk?AppUtils.getLoginDatabase():"-1");
        // Captured by the runnables below and compared with loadGeneration on the UI thread.
        final int generation = ++loadGeneration;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // onDestroy finds and interrupts this thread by the name prefix.
                Thread.currentThread().setName("getcal_");
                String retainDays = AppUtils.prefs.getString("RETAINDAYS", "365");
                // Cut-off day number: with todayDay 20000 and the default of 365 it is 19635.
                int retainDay = (int) todayDay - Integer.parseInt(retainDays);

                // Clear too old calendar entries here.
                int deleted = database.calendarDao().deleteOldEntries(idString,id,retainDay);
                DebugLog.logBreadcrumb("I=CAL_Number_Entries_Deleted: "+ deleted);

                // The list read for the shown day is extended below by the open session before it
                // is drawn.
                final List loaded = database.calendarDao().findEntries(idString,id,(int) currentDay);
                entries = loaded;

                List all=database.calendarDao().getAll();
                DebugLog.logBreadcrumb("I=CAL_Number_Entries: "+  loaded.size()+"  "+all.size());

                // Add an open shift session if exists
                if (AppUtils.isLoginDone()) {

                    Session sn = DebugLog.getSession(0);

                    // sessionend 0 marks an open session. Its start day is whole UTC days since
                    // the epoch, and it is added only if it starts on or before the shown day.
                    if(sn!=null&&sn.sessionend==0L) {
                        long openSessionDay = (sn.sessionstart / 1000 / 60 / 60 / 24);
                        if (openSessionDay <= currentDay) {
                            CalendarEntry cc = new CalendarEntry();
                            cc.setStartTime(sn.sessionstart);
                            cc.setEndTime(new Date().getTime());
                            cc.setColor("O");

                            String extra = "SHIFT=" + sn.reserve05;
                            extra += "\nSESSION=" + sn.sessionnumber;
                            extra += "\n" + sn.reserve08;

                            cc.setLocation(extra);
                            cc.setNotes(AppUtils.getResourceString(R.string.shiftopen));
                            // Title and subtitle carry start and end day numbers; the drawing code
                            // parses both to clip an entry to the shown day.
                            cc.setTitle("" + openSessionDay);
                            cc.setSubtitle("" + currentDay);
                            loaded.add(cc);
                        }
                    }
                }

                // thread handling of draw must be on UI thread
                runOnUiThread (new Runnable () {
                    public void run () {
                        // A newer loadEntries call has changed loadGeneration; its own result will
                        // be drawn instead.
                        if (generation != loadGeneration) {
                            return;
                        }
                        // Last shift id seen; an entry whose shift id differs from it starts a new
                        // group.
                        String lastshiftId = "-999";
                        DebugLog.logBreadcrumb("I=CAL_Start_Entries2: "+  loaded.size());
                        // Synthetic entry covering the current shift group from its session start;
                        // drawn when the next group starts and once more after the loop.
                        CalendarEntry dummyCi=null;

                        for (CalendarEntry calendarEntry : (List<CalendarEntry>) loaded) {
                            CalendarEntry ci = calendarEntry;

                            String color = ci.getColor();
                            DebugLog.logBreadcrumb("I=CAL_Type: " + color + calendarEntry.getTitle()+"-"+calendarEntry.getSubtitle());

                            String loc = ci.getLocation();
                            // Entries without a location fall back to their notes for the SHIFT=
                            // and SESSION= lines.
                            if(loc==null||loc.equals("")) {
                                loc= ci.getNotes();
                            }

                            DebugLog.logBreadcrumb("I=CAL_Stuff: "+loc);
                            String[] parts=loc.split("\n");

                            String sid=null;
                            String shiftId=null;
                            for(String s:parts) {
                                if(s.startsWith("SHIFT=")) {
                                    shiftId=s.replace("SHIFT=","");
                                } else
                                if(s.startsWith("SESSION=")) {
                                    sid=s.replace("SESSION=","");
                                }
                            }

                            // Without a SESSION= line the SHIFT= value serves as the session id
                            // and this entry starts no group.
                            if(sid==null) {
                                sid=shiftId;
                                shiftId=null;
                            }

                            // True only when both lines were found and the shift id differs from
                            // the previous group's.
                            boolean b=shiftId!=null&&!lastshiftId.equals(shiftId);

                            DebugLog.logBreadcrumb("I=CAL_b: "+ b);
                            // add info to dummy shift notes
                            if(b) {
                                // Closes the previous group. Its title is the session's start day,
                                // and a start before the shown day is moved to the day's midnight.
                                if(dummyCi!=null) {
                                    // Append dummy here.

                                    Date startDate = new Date(dummyCi.getStartTime());
                                    Date endDate = new Date(dummyCi.getEndTime());

                                    DebugLog.logBreadcrumb("I=CAL_Shiftgrouped->"+dummyCi.getStartTime()+" "+dummyCi.getEndTime());

                                    if(Integer.parseInt(dummyCi.getTitle())<currentDay) {
                                        Calendar c = (Calendar) calendar.clone();
                                        c.set(Calendar.HOUR_OF_DAY, 0);
                                        c.set(Calendar.MINUTE, 0);
                                        c.set(Calendar.SECOND, 0);
                                        c.set(Calendar.MILLISECOND, 0);
                                        startDate = new Date(c.getTimeInMillis());
                                        DebugLog.logBreadcrumb("I=CAL_Shiftgrouped2->" +startDate.getTime());
                                    }
                                    // The subtitle is set only when an S or O entry extended the
                                    // group, so a group without one is not drawn here.
                                    if(dummyCi.getSubtitle()!=null) {
                                        DebugLog.logBreadcrumb("I=CAL_Shiftgrouped3->"+currentDay);
                                        // An end after the shown day is cut to 23:59:59.999 of it.
                                        if(Integer.parseInt(dummyCi.getSubtitle())>currentDay) {
                                            DebugLog.logBreadcrumb("I=CAL_Shiftgrouped4");
                                            Calendar c = (Calendar) calendar.clone();
                                            c.set(Calendar.HOUR_OF_DAY, 23);
                                            c.set(Calendar.MINUTE, 59);
                                            c.set(Calendar.SECOND, 59);
                                            c.set(Calendar.MILLISECOND, 999);
                                            endDate = new Date(c.getTimeInMillis());
                                        }

                                        int minutes = computeDurationMinutes(startDate, endDate, dummyCi);

                                        DebugLog.logBreadcrumb("I=CAL_lgg1->"+passwordOk+" "+startDate.getTime()+" "+minutes);

                                        // The shift overlay is drawn only when logged in.
                                        if(passwordOk) {
                                            layoutEntry(startDate, minutes, dummyCi);
                                        }
                                    }
                                }
                                // The new group runs from the session start until now, until an S
                                // or O entry moves its end. If no session is found, dummyCi still
                                // holds the previous group.
                                Session sn = DebugLog.getSessionOrFirst(sid);
                                // Take session time as start and momentary time as end.
                                if(sn!=null) {
                                    dummyCi = new CalendarEntry();
                                    dummyCi.setStartTime(sn.sessionstart);
                                    dummyCi.setEndTime(new Date().getTime());
                                    dummyCi.setColor("Shift_" + shiftId);
                                    dummyCi.setLocation("SHIFT="+shiftId);
                                    dummyCi.setNotes(shiftId);
                                    // Start day in whole UTC days since the epoch, stored as title
                                    // for the clipping checks.
                                    long div=  (sn.sessionstart / 1000 / 60 / 60 / 24);
                                    dummyCi.setTitle(""+div);
                                    DebugLog.logBreadcrumb("I=CAL_Dummy->"+div);
                                }
                                // Updated even when no session was found, so the same shift id
                                // doesn't start another group.
                                lastshiftId=shiftId;
                            }

                            // An S or O entry inside a group moves the group end to its own end
                            // and marks the group as ending on the shown day.
                            if((color.equals("S")||color.equals("O"))&&dummyCi!=null) {
                                dummyCi.setEndTime(ci.getEndTime());
                                dummyCi.setSubtitle(""+currentDay);
                                DebugLog.logBreadcrumb("I=CAL_Close->"+currentDay);
                            }

                            Date startDate = new Date(ci.getStartTime());
                            Date endDate = new Date(ci.getEndTime());

                            // Entries from an earlier day start at midnight and those ending on a
                            // later day end at 23:59:59.999; a shift from 22:00 to 06:00 shows as
                            // 00:00–06:00, 360 minutes, on its second day.
                            if(Integer.parseInt(ci.getTitle())<currentDay) {
                                Calendar c = (Calendar) calendar.clone();
                                c.set(Calendar.HOUR_OF_DAY, 0);
                                c.set(Calendar.MINUTE, 0);
                                c.set(Calendar.SECOND, 0);
                                c.set(Calendar.MILLISECOND, 0);
                                startDate = new Date(c.getTimeInMillis());
                                DebugLog.logBreadcrumb("I=CAL_day1->" +startDate.getTime());
                            }
                            if(Integer.parseInt(ci.getSubtitle())>currentDay) {
                                Calendar c = (Calendar) calendar.clone();
                                c.set(Calendar.HOUR_OF_DAY, 23);
                                c.set(Calendar.MINUTE, 59);
                                c.set(Calendar.SECOND, 59);
                                c.set(Calendar.MILLISECOND, 999);
                                endDate = new Date(c.getTimeInMillis());
                                DebugLog.logBreadcrumb("I=CAL_day2->" +startDate.getTime());
                            }

                            int minutes = computeDurationMinutes(startDate, endDate, ci);

                            // addEntryView finds the session through the notes, so S entries get
                            // the parsed SESSION= id.
                            if(color.equals("S")&&sid!=null) {
                                ci.setNotes(sid);
                            }
                            DebugLog.logBreadcrumb("I=CAL_show->"+startDate.getTime()+" "+minutes);
                            layoutEntry(startDate, minutes, ci);
                        }

                        DebugLog.logBreadcrumb("I=CAL_closelast->"+(dummyCi==null?"null":"ok"));
                        // The last group is drawn even without a closing S or O entry: a missing
                        // subtitle becomes the shown day, so its end, now, is not cut.
                        if(dummyCi!=null) {
                            // Append dummy here.
                            Date startDate = new Date(dummyCi.getStartTime());
                            Date endDate = new Date(dummyCi.getEndTime());

                            if(Integer.parseInt(dummyCi.getTitle())<currentDay) {
                                Calendar c = (Calendar) calendar.clone();
                                c.set(Calendar.HOUR_OF_DAY, 0);
                                c.set(Calendar.MINUTE, 0);
                                c.set(Calendar.SECOND, 0);
                                c.set(Calendar.MILLISECOND, 0);
                                startDate = new Date(c.getTimeInMillis());
                                DebugLog.logBreadcrumb("I=CAL_closelast2->" +startDate.getTime());
                            }
                            if(dummyCi.getSubtitle()==null) {
                                dummyCi.setSubtitle(""+currentDay);
                            }
                            if(Integer.parseInt(dummyCi.getSubtitle())>currentDay) {
                                Calendar c = (Calendar) calendar.clone();
                                c.set(Calendar.HOUR_OF_DAY, 23);
                                c.set(Calendar.MINUTE, 59);
                                c.set(Calendar.SECOND, 59);
                                c.set(Calendar.MILLISECOND, 999);
                                endDate = new Date(c.getTimeInMillis());
                            }

                            int minutes = computeDurationMinutes(startDate, endDate, dummyCi);
                            DebugLog.logBreadcrumb("I=CAL_lgg2->"+passwordOk+" "+startDate.getTime()+" "+minutes);
                            if(passwordOk) {
                                layoutEntry(startDate, minutes, dummyCi);
                            }
                        }

                        // Clicking the shift view fills the summary area with its session; under
                        // the Swiss tariff the click happens whatever the view's visibility.
                        if(shiftView!=null) {
                            if (AppUtils.isSwissTariff()||CalendarDaySuisse.this.shiftView.getVisibility()==View.VISIBLE) {
                                shiftView.performClick();
                            }
                            // After 10 s, and only under the Swiss tariff, a non-fatal Throwable
                            // with a fixed message is reported to Crashlytics.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if(AppUtils.isSwissTariff()) {
                                        FirebaseCrashlytics.getInstance().recordException(new Throwable("KALENDER 1.1.4.28"));
                                    }
                                }
                            }, 10000);
                        }
                    }
                });

            }
        }).start();
    }

    // Lays out an entry, splitting it over all the columns it spans.
    private void layoutEntry(Date startDate, int minutes, CalendarEntry ci) {
        // Offset is minutes after local midnight of the start, read back from an HH:mm string:
        // 14:05 gives 845.
        SimpleDateFormat dtf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String start2 = dtf.format(startDate);
        String[] split = start2.split(":");
        int currentOffset = Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);

        // Mode 3, start 07:30, 600 minutes: column 1 draws 30 and returns 2; 570 remain from 480,
        // column 2 draws 480 and returns 3; 90 remain from 960 and column 3 draws them, returning
        // 0. Zero or negative minutes draw nothing.
        while (minutes > 0) {
            int result = addEntryView(currentOffset, minutes, ci);
            if (result > mode || result == 0) {       // entry fits, or there is no further column
                break;
            }

            // adjust to next column
            int nextOffset = mode == 2 ? 720 : 0;

            // in evening mode
            if (mode == 3) {
                // Mode 3 continues at 480 after a cut at column 1's end and at 960 after one at
                // column 2's end; mode 2 only continues at 720.
                if (result == 2) {
                    nextOffset = 480;
                }
                else {
                    nextOffset = 960;
                }
            }

            minutes = minutes - (nextOffset - currentOffset); // remove minutes shown in the current column
            currentOffset = nextOffset;  // new offset in the next column.
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread; the toast uses the custom
     * layout, centred on screen.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = CalendarDaySuisse.this.inflateToastView(msg, null, null);
                Toast toast = new Toast(CalendarDaySuisse.this.getApplicationContext());
                toast.setView(layout);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Whole minutes between the dates, truncated: 5430 s gives 1 h and 30 min, so 90. Under a
     * minute gives 0, and an end before the start gives zero or less, for example -90 s gives -1.
     */
    private int computeDurationMinutes(Date startDate, Date endDate, CalendarEntry ci) {
        long startt = startDate.getTime();
        long enddt = endDate.getTime();

        long d = (enddt - startt) / 1000;
        int h = (int) (d / (60 * 60));
        int r = (int) ((d - h * 3600) / 60);
        return h * 60 + r;
    }

    // Writes a PDF of the day view to the stream and offers the file for sharing.
    void exportPdf(FileOutputStream outputStream, File file) {

        // A4 width in pixels at 300 dpi
        final int width2 = 2480;

        try {
            // Runs on the UI thread, posted by PdfWriteRunnable, because it draws live views. In
            // both modes onCreate can set, the scroll content height is replaced by the bottom of
            // the last summary row plus the bottom of the summary area, then the scroll view's top
            // is added.
            int w1 = findViewById(R.id.calendarroot).getWidth();
            int h = 0;
            ScrollView scroller = (ScrollView) findViewById(R.id.calendarscrollview);
            View c = scroller.getChildAt(0);

            h = c.getHeight();

            if (mode == 3) { // three columns, add up
                View l = findViewById(R.id.summaryrow3);
                h = l.getTop() + l.getHeight();
                l = findViewById(R.id.LayoutSummaryInformation);
                h = h + (l.getTop() + l.getHeight());
            }

            if (mode == 2) {
                View l = findViewById(R.id.summaryrow2);
                h = l.getTop() + l.getHeight();
                l = findViewById(R.id.LayoutSummaryInformation);
                h = h + (l.getTop() + l.getHeight());
            }
            h = h + scroller.getTop();

            Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

            // Captured at screen size; the scaled copy below is what goes into the PDF.
            Bitmap bitmap = Bitmap.createBitmap(w1, h, bitmapConfig);

            // The bitmap size used for the page
            int w2 = w1;
            int h2 = h;

            double f = 1;

            // resize if necessary to the assigned width (keeping the aspect ratio)
            if (width2 != w1) {
                // Scale to 2480 px width keeping the aspect ratio: a 1080 px wide view gives f ≈
                // 2.296, so a 2000 px tall capture becomes 4592 px.
                f = (double) width2 / w1;
                w2 = (int) (w1 * f);
                h2 = (int) (h * f);
            }

            Canvas canvas = new Canvas(bitmap);
            //  set background color
            canvas.drawColor(Color.WHITE);

            // The header is drawn at the top, and the scroll view directly below it, shifted down
            // by the header's height.
            LinearLayout rl = (LinearLayout) findViewById(R.id.mainiteminformation);
            rl.draw(canvas);

            // save and restore undo the translation after the scroll view is drawn.
            canvas.save();

            /* draw the scroll view below the header */
            int xTrans = 0;
            int yTrans = rl.getHeight();

            canvas.translate(xTrans, yTrans);
            scroller.draw(canvas);

            canvas.restore();

            /* resize if necessary to the assigned width (keeping the aspect ratio) */
            Bitmap resizedBitmap = null;

            resizedBitmap = Bitmap.createScaledBitmap(bitmap, w2, h2, true);

            final int pageWidth = resizedBitmap.getWidth();
            final int pageHeight = resizedBitmap.getHeight();

            /* Setup document with a page of the bitmap's size */
            PdfDocument document = new PdfDocument();
            // One page exactly the size of the scaled bitmap, not a fixed A4 height.
            PdfDocument.PageInfo.Builder a4Builder = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1);
            PdfDocument.PageInfo pageInfo = a4Builder.create();

            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas2 = page.getCanvas();

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // background
            canvas2.drawPaint(paint);

            /* Blit bitmap onto the page canvas */
            canvas2.drawBitmap(resizedBitmap, 0, 0, null);
            document.finishPage(page);
            document.writeTo(outputStream);
            document.close();

            // Reached only when writing succeeded, so after a failure the file name label stays
            // visible.
            printStatus.setVisibility(View.GONE);

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");

            intent.putExtra(Intent.EXTRA_EMAIL, AppUtils.getContactEmail());
            intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getResourceString(R.string.calendarstatement));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            ArrayList<Uri> uris = new ArrayList<Uri>();

            try {
                // Content URI through the app's FileProvider with authority package name plus
                // .provider; an IllegalArgumentException is swallowed and the chooser then opens
                // without an attachment.
                Uri p = FileProvider.getUriForFile(MyApp.getCurrentActivity(), getApplicationContext().getPackageName() + ".provider", file);
                uris.add(p);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } catch (IllegalArgumentException e) {
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, AppUtils.getResourceString(R.string.exportselect)));

        } catch (Exception e) {
            // Any exception ends here with only a log line, and no chooser opens.
            Log.e("MTC", "");

        } catch (OutOfMemoryError err) {
            // A capture too large for memory is reported with a toast.
            showToast(AppUtils.getResourceString(R.string.notenoughmemory));
        }
    }

    /**
     * The caller has already advanced currentDay; this moves calendar by the same day, updates the
     * label and reloads.
     */
    private void incrementDay() {
        calendar.add(Calendar.DATE, 1);
        this.dateText.setText(AppUtils.formatShortDate(calendar.getTime()));
        DebugLog.logBreadcrumb("I=CAL_++-> "+ currentDay+" "+calendar.getTimeInMillis());
        loadEntries();
    }

    /**
     * The caller has already decreased currentDay; calendar moves back by one day to match before
     * the reload.
     */
    private void decrementDay() {
        calendar.add(Calendar.DATE, -1);
        this.dateText.setText(AppUtils.formatShortDate(calendar.getTime()));
        DebugLog.logBreadcrumb("I=CAL_---> "+ currentDay+" "+calendar.getTimeInMillis());
        loadEntries();
    }


    /**
     * With no session, showSessionInfo falls back to the car number of the login.
     */
    private void refreshSessionInfo() {
        showSessionInfo(null);
    }

    // Shows car and driver of the given session, or of the logged-in user.
    private void showSessionInfo(Session session) {

        // The panel is shown only when logged in; without login both texts are empty and hidden.
        boolean infoVisible = passwordOk;
        LinearLayout fv = (LinearLayout) findViewById(R.id.LayoutSessionInfo);
        if (fv != null) {
            fv.setVisibility(infoVisible ? View.VISIBLE : View.GONE);

            TextView errim = (TextView) findViewById(R.id.errimv);
            if (errim != null) {
                // A given session wins over the login's car number; <br> in the text becomes " ->
                // ".
                String fi = session != null ? session.reserve08 : infoVisible ? AppUtils.getCarNumber() : "";
                fi = fi.replaceAll("<br>", " -> ");
                errim.setText(fi);
                if (fi.isEmpty()) {
                    errim.setVisibility(View.GONE);
                } else {
                    errim.setVisibility(View.VISIBLE);
                }
                errim.invalidate();
            }

            TextView dnmv = (TextView) findViewById(R.id.dnmv);
            if (dnmv != null) {
                String driverName = infoVisible ? AppUtils.getLoginDriverName() : "";
                dnmv.setText(driverName);
                if (driverName.isEmpty()) {
                    dnmv.setVisibility(View.GONE);
                }
                dnmv.invalidate();
            }
        }
    }

    /**
     * Inflates the toast layout and applies the message and optional colours. textColor is parsed
     * as a colour resource id and textBackground as a colour int; a value that fails to parse
     * leaves the default.
     */
    private View inflateToastView(String msg, String textColor, String textBackground) {
        View layout = ((LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        if (msg != "") {
            TextView text = ((TextView) layout.findViewById(R.id.toastText));
            text.setText(msg);
        }

        if (textColor != null) {
            try {
                TextView text = ((TextView) layout.findViewById(R.id.toastText));
                int resid = Integer.parseInt(textColor);
                text.setTextColor(ResourcesCompat.getColor(getResources(), resid, null));

            } catch (Exception ex) {
            }
        }
        if (textBackground != null) {
            try {
                TextView text = ((TextView) layout.findViewById(R.id.toastText));
                text.setBackgroundColor(Integer.parseInt(textBackground));
            } catch (Exception ex) {
            }
        }
        return layout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first; the scale and gesture detectors then see every event, even
        // those a child consumed. The result is the gesture detector's, true for down events since
        // GestureListener.onDown returns true.
        super.dispatchTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        // The gesture detection needs to be called here not via an overriding of onTouchEvent.
        gestureDetector.onTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_day);

        context = this;
        // Local midnight of 1970-01-01; currentDay counts whole days from it to now.
        MutableDateTime intl = new MutableDateTime();
        intl.setDate(0L);
        intl.setTime(0L);

        currentDay = Days.daysBetween(intl, new DateTime()).getDays();
        todayDay = currentDay;

        calendar = Calendar.getInstance();
        DebugLog.logBreadcrumb("I=CAL_OnCreate->" +currentDay);

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDaySuisse.super.onBackPressed();
            }
        });

        MTextView calTitle = (MTextView) findViewById(R.id.maintitle);
        calTitle.setText(AppUtils.getResourceString(R.string.calendartitle));

        database = AppDatabase.getInstance(this);

        font = Typeface.createFromAsset(getAssets(), "fonts/Courier.ttf");

        final SeekBar seekBar = (SeekBar) findViewById(R.id.heightSet);
        seekBar.setOnSeekBarChangeListener(seekListener);
        final Context context = this;

        // Logged in now, or a password once accepted and stored in the default preferences.
        passwordOk= AppUtils.isLoginDone()||PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PASSWORDENTEREDOK", false);

        // The sensor drives rotation only when rotation is allowed and the fare engine is stopped;
        // otherwise the current orientation is locked.
        if (!AppUtils.isRotationAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (FareEngine.isStopped) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        AppUtils.getActivity();

        // Three columns when the last status is large, otherwise two; this picks the visible
        // column layouts below and every column split in this class.
        mode = AltaVoActivity.lastStatus.equals("large") ? 3 : 2;

        RelativeLayout l = (RelativeLayout) findViewById(R.id.LayoutColumn2); //  afternoon
        if (mode >= 2) {
            l.setVisibility(View.VISIBLE);
        } else {
            l.setVisibility(View.GONE);
        }

        l = (RelativeLayout) findViewById(R.id.LayoutColumn3); // evening
        if (mode >= 3) {
            l.setVisibility(View.VISIBLE);
        } else {
            l.setVisibility(View.GONE);
        }

        l = (RelativeLayout) findViewById(R.id.LayoutTimeColumn2); //  afternoon
        if (mode >= 2) {
            l.setVisibility(View.VISIBLE);
        } else {
            l.setVisibility(View.GONE);
        }

        l = (RelativeLayout) findViewById(R.id.LayoutTimeColumn3); // evening
        if (mode >= 3) {
            l.setVisibility(View.VISIBLE);
        } else {
            l.setVisibility(View.GONE);
        }


        container = (RelativeLayout) findViewById(R.id.LayoutColumn1);
        // Keeps the parent from intercepting touches meant for the entry column.
        container.getParent().requestDisallowInterceptTouchEvent(true);

        scrollView = (ScrollView) findViewById(R.id.calendarscrollview);

        final ViewTreeObserver vto = scrollView.getViewTreeObserver();

        // Runs on every layout pass of the scroll view but acts only when the measured height
        // changed. On the first pass previousHeight is still -1, so the seek bar gets the height
        // as progress and ten times it as maximum. A change recomputes scale, e.g. 720 px over 480
        // minutes gives 1.5, places the rows again and reloads the entries.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int oldPreviousHeight = CalendarDaySuisse.this.previousHeight;
                CalendarDaySuisse.this.previousHeight = CalendarDaySuisse.this.lastHeight;
                CalendarDaySuisse.this.lastHeight = scrollView.getMeasuredHeight();
                // first layout: initialise the seek bar
                if (oldPreviousHeight < 0) {
                    seekBar.setProgress(lastHeight);
                    seekBar.setMax(lastHeight * 10);
                }

                if (CalendarDaySuisse.this.previousHeight != CalendarDaySuisse.this.lastHeight) {
                    CalendarDaySuisse.this.scale = (double) lastHeight / (double) (1440 / mode);
                    CalendarDaySuisse.this.layoutColumns();
                    loadEntries();
                    CalendarDaySuisse.this.previousHeight = CalendarDaySuisse.this.lastHeight;
                }
            }
        });

        gestureDetector = new GestureDetector(this,  new GestureListener());
        scaleDetector = new ScaleGestureDetector(MyApp.getAppContext(), new ScaleListener());

        dateText = (FontFitTextView) findViewById(R.id.dateText);
        dateText.setText(AppUtils.formatShortDate(calendar.getTime()));


        prevDayButton = (ImageView) findViewById(R.id.prevDayButton);
        nextDayButton = (ImageView) findViewById(R.id.nextDayButton);

        //..Set click listeners to navigate between days...
        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentDay changes before decrementDay so the reload reads the new day.
                CalendarDaySuisse.this.currentDay--;
                decrementDay();
            }
        });

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MutableDateTime intl = new MutableDateTime();
                intl.setDate(0L);
                intl.setTime(0L);

                long now = Days.daysBetween(intl, new DateTime()).getDays();
                // Today's day number is recomputed on each click, so moving forward stops at the
                // current date even after midnight has passed.
                if (now == CalendarDaySuisse.this.currentDay) return;
                CalendarDaySuisse.this.currentDay++;
                incrementDay();
            }
        });

        showFirstEntryDate();

    }

    @Override
    protected void onDestroy() {

        // Interrupts the loader threads by the name loadEntries gives them; errors while doing so
        // are ignored.
        super.onDestroy();
        try {
            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
            for (Thread t : threadArray) {
                if (t.getName().startsWith("getcal_")) {
                    try {
                        t.interrupt();
                    }catch(Exception ex) {}
                }
            }
        }catch(Exception ex) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logBreadcrumb("I=CAL_OnResume->" +currentDay+" for "+calendar.getTimeInMillis());

        // The session panel is refreshed on each resume with the car and driver of the login.
        refreshSessionInfo();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reaching the activity itself go only to the scale detector, and the event is
        // reported as consumed.
        scaleDetector.onTouchEvent(event);
        return true;
    }

    // Writes a PDF of the shown day which is then offered for sharing.
    public void printClicked(View v) {
        // The name joins the file prefix, the date label, the driver e-mail with spaces turned
        // into underscores and the formatted date; the file goes into the history folder of the
        // storage directory.
        File dir = AppUtils.getStorageDir();

        String mailTo = "_"+AppUtils.getLoginDriverEmail();
        mailTo=mailTo.replaceAll(" ","_");
        String n =AppUtils.getResourceString(R.string.calendarfileprefix)+"_"+dateText.getText().toString()+"_"+mailTo+"_"+AppUtils.formatShortDate(calendar.getTime())+ ".pdf";

        File myPdf = new File(dir + "/" + AppUtils.historyFolder + "/" + n);
        printStatus = (TextView) findViewById(R.id.pdfsaved);

        // The label shows the file name; PdfSaveTask waits until it has been drawn before the
        // capture runs.
        printStatus.setText("(" + n + ")");
        printStatus.setVisibility(View.VISIBLE);

        // The wait happens off the UI thread; the export itself is posted back to it.
        new Thread(new PdfSaveTask(this, myPdf)).start();
    }

    // Applies the height chosen on the seek bar to the columns.
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Seek-bar heights are applied only when the drag ends, to all six column layouts, each of
        // which is then laid out again.
        public void onStopTrackingTouch(SeekBar seekBar) {
            container.getLayoutParams().height = layoutHeight;
            findViewById(R.id.LayoutColumn2).getLayoutParams().height = layoutHeight;
            findViewById(R.id.LayoutColumn3).getLayoutParams().height = layoutHeight;

            ViewGroup r = (RelativeLayout) findViewById(R.id.LayoutTimeColumn1);
            r.getLayoutParams().height = layoutHeight;
            r.requestLayout();
            r = (RelativeLayout) findViewById(R.id.LayoutTimeColumn2);
            r.getLayoutParams().height = layoutHeight;
            r.requestLayout();
            r = (RelativeLayout) findViewById(R.id.LayoutTimeColumn3);
            r.getLayoutParams().height = layoutHeight;
            r.requestLayout();
            container.requestLayout();
            findViewById(R.id.LayoutColumn2).requestLayout(); //  afternoon
            findViewById(R.id.LayoutColumn3).requestLayout(); // evening
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only stored here; applied in onStopTrackingTouch.
            layoutHeight = progress;
        }
    };

    /**
     * Consumes down and double-tap; returning true from onDown makes the detector report down
     * events as handled.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

    }

    /**
     * Pinch zoom of the whole scroll view.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors multiply across events and are clamped: 4.5 * 1.2 = 5.4 becomes 5.0. Only
            // the view's drawing scale changes; scale and the entry positions stay as they are.
            zoom *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            zoom = Math.max(0.1f, Math.min(zoom, 5.0f));
            scrollView.setScaleX(zoom);
            scrollView.setScaleY(zoom);
            scrollView.invalidate();
            return true;
        }
    }
}
