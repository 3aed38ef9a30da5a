/*
 * Holds the counters of one work session and renders them as a summary panel. The fields cover
 * start and end timestamps, odometer readings, fare and tip totals, and trip counts, distances and
 * times split into regular, idle, cancelled and active-pause buckets, plus payment amounts and
 * encoded pauses. The class is Serializable so sessions can be stored. toShow builds a vertical
 * LinearLayout: a centred title with the session number and time span, money lines, then a table
 * whose rows come from the two createLinLay overloads. While sessionend is 0 the session counts as
 * open: toShow measures its duration up to now and adds live idle figures read from shared
 * preferences or AppUtils.
 */
package com.altavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Session implements Cloneable, Serializable {

    /**
     * Fixed so that stored sessions keep deserializing; changing this value makes earlier
     * serialized instances unreadable.
     */
    private static final long serialVersionUID =  -3853729081041647708L;

    String sessionnumber = "";
    /**
     * Epoch milliseconds; a sessionend of 0 marks a session that is still open.
     */
    long sessionstart = 0;
    long sessionend = 0;
    boolean local = false;
    boolean expired = false;
    String odoatstart = "";
    String odoatend = "";
    double totalfare = 0;
    double totaldist = 0;
    double totaltip = 0;
    double totaltrips = 0;
    /**
     * The time totals are in milliseconds: createLinLay divides them by 1000 to get seconds.
     */
    long totaltime = 0;
    double totaldistcancelled = 0;
    double totaltripscancelled = 0;
    long totaltimecancelled = 0;
    double totaldistidle = 0;
    double totaltripsidle = 0;
    long totaltimeidle = 0;
    double totaldistactivepause = 0;
    double totaltripsactivepause = 0;
    long totaltimeactivepause = 0;
    double rsdouble01 = 0;
    double rsdouble02 = 0;
    double rsdouble03 = 0;
    double rsdouble04 = 0;
    double rsdouble05 = 0;
    double rsdouble06 = 0;
    double rsdouble07 = 0;
    double rsdouble08 = 0;
    double rsdouble09 = 0;
    double rsdouble10 = 0;
    double rsdouble11 = 0;
    double rsdouble12 = 0;
    double rsdouble13 = 0;
    double rsdouble14 = 0;
    double rsdouble15 = 0;
    double rsdouble16 = 0;
    double rsdouble17 = 0;
    double rsdouble18 = 0;
    double rsdouble19 = 0;
    double rsdouble20 = 0;

    Map<String, String> payments = new HashMap<>();
    /**
     * Semicolon-joined entries like those written by IdleTypeSaveListener.
     */
    String idletype = "";
    /**
     * Semicolon-separated epoch-millisecond values read in start;end pairs. Example:
     * "1000;4000;6000" is one pause of 3000 ms plus one from 6000 that is still running and is
     * measured up to now.
     */
    String pauses = "";
    String pausesTypes = "";
    String reserve04 = "";
    String reserve05 = "";
    String reserve06 = "";
    String reserve07 = "";
    String reserve08 = "";
    String reserve09 = "";
    String reserve10 = "";
    String reserve11 = "";
    String reserve12 = "";
    String reserve13 = "";
    String reserve14 = "";
    String reserve15 = "";
    String reserve16 = "";
    String reserve17 = "";
    String reserve18 = "";
    String reserve19 = "";

    /**
     * Text form of a table row: four columns weighted 40/25/10/25, holding the left-aligned label,
     * then text2, idx and text right-aligned, each after a space. Returns null only when idx, text
     * and text2 are all null, so the caller can skip the row.
     */
    private LinearLayout createLinLay(String label, String idx, String text, String text2) {

        if (idx == null &&  text == null && text2 == null) return null;

        LinearLayout linlay = new LinearLayout(MyApp.getAppContext());
        linlay.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelView = new TextView(MyApp.getAppContext());
        labelView.setGravity(Gravity.LEFT);
        labelView.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelView.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        if (label!=null) labelView.setText(label); else labelView.setText("");
        LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
        labelView.setLayoutParams(lpe);
        linlay.addView(labelView);

        TextView labelViewD = new TextView(MyApp.getAppContext());
        labelViewD.setGravity(Gravity.RIGHT);
        labelViewD.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelViewD.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        labelViewD.setText(" "+text2);
        lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25);
        labelViewD.setLayoutParams(lpe);
        linlay.addView(labelViewD);

        TextView labelViewT = new TextView(MyApp.getAppContext());
        labelViewT.setGravity(Gravity.RIGHT);
        labelViewT.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelViewT.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        labelViewT.setText(" "+idx);
        lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10);
        labelViewT.setLayoutParams(lpe);
        linlay.addView(labelViewT);

        TextView labelViewF = new TextView(MyApp.getAppContext());
        labelViewF.setGravity(Gravity.RIGHT);
        labelViewF.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelViewF.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        labelViewF.setText(" "+text);
        lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25);
        labelViewF.setLayoutParams(lpe);
        linlay.addView(labelViewF);

        return linlay;

    }

    /**
     * Numeric form of the same row. idx is a count formatted with countFormat, text is a distance
     * formatted with distanceFormat, and text2 is a time in milliseconds shown as hours:minutes. A
     * zero value leaves its column blank, and a row with all three values zero is dropped by
     * returning null.
     */
    private LinearLayout createLinLay(String label, double idx, double text, double text2) {

        if (idx==0 && text==0 && text2==0) return null;

        LinearLayout linlay = new LinearLayout(MyApp.getAppContext());
        linlay.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelView = new TextView(MyApp.getAppContext());
        labelView.setGravity(Gravity.LEFT);
        labelView.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelView.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        if (label!=null) labelView.setText(label); else labelView.setText("");
        LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
        labelView.setLayoutParams(lpe);
        linlay.addView(labelView);

        String sXTime = " ";
        if (text2!=0) {
            // Example: 5,430,000 ms gives 5430 s and 90 min, so hours 1 and minutes 30, shown as "
            // 01:30". Leftover seconds are dropped, and hours are not capped at 24.
            long totseconds = (long) (text2 / 1000);
            long totminutes = totseconds / 60;
            long hours = totminutes / 60;
            totminutes = totminutes % 60;
            sXTime = String.format(" %02d:%02d", hours, totminutes);
        }

        TextView labelViewD = new TextView(MyApp.getAppContext());
        labelViewD.setGravity(Gravity.RIGHT);
        labelViewD.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelViewD.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        labelViewD.setText(sXTime);
        lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25);
        labelViewD.setLayoutParams(lpe);
        linlay.addView(labelViewD);

        TextView labelViewT = new TextView(MyApp.getAppContext());
        labelViewT.setGravity(Gravity.RIGHT);
        labelViewT.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelViewT.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        if (idx==0) labelViewT.setText(" "); else labelViewT.setText(" " + AppUtils.countFormat.format(idx));
        lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10);
        labelViewT.setLayoutParams(lpe);
        linlay.addView(labelViewT);

        TextView labelViewF = new TextView(MyApp.getAppContext());
        labelViewF.setGravity(Gravity.RIGHT);
        labelViewF.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        labelViewF.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        if (text!=0) labelViewF.setText(" " + AppUtils.distanceFormat.format(text)); else labelViewF.setText(" ");
        lpe = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25);
        labelViewF.setLayoutParams(lpe);
        linlay.addView(labelViewF);

        return linlay;

    }

    /**
     * Returns null when there is no session number; otherwise returns the full panel, rebuilt from
     * scratch on each call.
     */
    public LinearLayout toShow() {

        if (sessionnumber.equals("")) return null;

        LinearLayout header = new LinearLayout(MyApp.getAppContext());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));

        final String stringsession = AppUtils.getResourceString(R.string.labelSessione) + " " + sessionnumber + " ";

        Date dPEP = new Date(sessionstart);
        // Start is shown as long date plus short time.
        DateFormat RSDFP = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String TSP = RSDFP.format(dPEP); /*formato data*/
        RSDFP = DateFormat.getDateInstance(DateFormat.LONG);
        // The start day alone, removed from the end timestamp below.
        String prefix = RSDFP.format(dPEP).toString(); /*prefisso giorno*/

        String alltxt = stringsession+"   "+TSP;

        dPEP = new Date(sessionend);
        RSDFP = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        // Stripping the start's date text means an end on the same day shows only what the locale
        // prints besides the date. An end on another day keeps its full date.
        TSP = RSDFP.format(dPEP).toString().replaceAll(prefix, ""); /*formato data fine*/
        if (sessionend!=0)
            alltxt = alltxt+" - "+TSP;

        TextView intestaz = new TextView(MyApp.getAppContext());
        intestaz.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
        intestaz.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
        intestaz.setGravity(Gravity.CENTER);
        intestaz.setText(alltxt);
        intestaz.setTag("protected");
        header.addView(intestaz);

        // Grand totals over the four buckets; the open-idle figures below may add to the time and
        // distance.
        long tottime = totaltime+totaltimeidle+totaltimecancelled+totaltimeactivepause;
        double totdist = totaldist+0.0+totaldistidle+totaldistcancelled+totaldistactivepause;
        // each partial sum is truncated to a whole number of trips
        long totcalls = (long)((long)((long)((long)(0+totaltrips)+totaltripsidle)+totaltripscancelled)+totaltripsactivepause);


        // Column titles: labelOrario over the time column, "#" over the count column and
        // labelCorse over the distance column.
        LinearLayout linlay1 = createLinLay("", "#", AppUtils.getResourceString(R.string.labelCorse), AppUtils.getResourceString(R.string.labelOrario));


        // Each bucket row is null, and so left out, when its trips, distance and time are all
        // zero.
        LinearLayout linlaycrs = createLinLay(AppUtils.getResourceString(R.string.labelTotaleC), totaltrips, totaldist, totaltime);
        LinearLayout linlayidl = createLinLay(AppUtils.getResourceString(R.string.labelVuoto), totaltripsidle, totaldistidle, totaltimeidle);
        LinearLayout linlayann = createLinLay(AppUtils.getResourceString(R.string.labelAnnullate), totaltripscancelled, totaldistcancelled, totaltimecancelled);
        LinearLayout linlaypau = createLinLay(AppUtils.getResourceString(R.string.labelTotalePausa), totaltripsactivepause, totaldistactivepause, totaltimeactivepause);

        SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("LOGINDETAILS", Context.MODE_PRIVATE);

        LinearLayout linlayidlestop = null;
        // Live idle data counts only for an open session. If OPENIDLE is set, the stored
        // DISTFORIDLE (divided by 1000) and TIMEFORIDLE are used. Otherwise, unless STOPPED is
        // true in AppUtils.prefs, AppUtils.idleDistance and idleTime are used. Either way the
        // figures join the grand totals and get their own row.
        if (this.sessionend == 0) {
            if (prefs.getBoolean("OPENIDLE", false)) {
                // getFloat returns a float, so the division happens in float before widening to
                // double.
                double openidledist = prefs.getFloat("DISTFORIDLE", 0) / 1000f;
                totdist = totdist + openidledist;
                long openidletime = prefs.getLong("TIMEFORIDLE", 0);
                tottime = tottime + openidletime;
                linlayidlestop = createLinLay(AppUtils.getResourceString(R.string.labelIdleAperto), 0, openidledist, openidletime);
            } else {
                if (!AppUtils.prefs.getBoolean("STOPPED", false)) {
                    double idledist = AppUtils.idleDistance / 1000.0;
                    totdist = totdist + idledist;
                    long idletime = AppUtils.idleTime;
                    tottime = tottime + idletime;
                    linlayidlestop = createLinLay(AppUtils.getResourceString(R.string.labelIdleStop), 0, idledist, idletime);
                }
            }
        }

        long realSessionend = this.sessionend;
        // An open session's duration runs to the current time, so it grows each time toShow is
        // called.
        if (realSessionend==0) {
            realSessionend = new Date().getTime();
        }
        long durataSessione = realSessionend - sessionstart;
        // This row pairs the summed trips and distance with the wall-clock length of the session,
        // not with the sum of bucket times.
        LinearLayout linlaysse = createLinLay(AppUtils.getResourceString(R.string.labelDurataSessione), totcalls, totdist, durataSessione);

        long pausetotaltime = 0;
        String pauses = this.pauses;
        LinearLayout linlaypausess = null;
        if (!pauses.equals("")){
            String[] sepgr = pauses.split(";");
            int ispausess=0;
            // Steps two entries at a time, one start;end pair per pause. ispausess counts the
            // pairs, including a final open one.
            for (int is0 = 0; is0 < sepgr.length; is0=is0+2) {
                ispausess++;
                long pw1;
                String spw1 = sepgr[is0];
                // a pause without an end is still running
                try {pw1 = Long.parseLong(sepgr[is0+1]);} catch (Exception ex) { pw1 = new Date().getTime(); }
                pausetotaltime=pausetotaltime+(pw1-Long.parseLong(spw1));
            }
            String txt = AppUtils.getResourceString(R.string.labelPausa);
            // isSwissTariff switches the row label; the number of pauses is appended in
            // parentheses.
            if (AppUtils.isSwissTariff()) txt = AppUtils.getResourceString(R.string.labelPausaBevinc);
            txt = txt + " ("+ispausess+")";
            // With a pause total of 0 this returns null and no pause row is added.
            linlaypausess = createLinLay(txt, 0, 0, pausetotaltime);

        }

        long tottimeall = tottime+pausetotaltime;
        LinearLayout linlaydurataalt = null;
        // Shows the part of the session duration not covered by bucket times and pauses, only when
        // it is positive. Example: 8 h of session with 6 h in buckets and 1 h paused gives a 1 h
        // row.
        if (tottimeall < durataSessione) linlaydurataalt = createLinLay(AppUtils.getResourceString(R.string.labelDurataCodaAltrofare), 0, 0, durataSessione-tottimeall);

        // Money values go in the second column, since the amount is passed as text2. The fare line
        // is always present because its arguments are non-null.
        LinearLayout linlaysst = createLinLay(AppUtils.getResourceString(R.string.labelTotal), "", "",  AppUtils.moneyFormat.format(totalfare));
        LinearLayout linlayssmanted = null;
        // The tip line appears only for a nonzero tip.
        if (totaltip!=0) linlayssmanted= createLinLay(AppUtils.getResourceString(R.string.labelMancia), "", "", AppUtils.moneyFormat.format(totaltip));

        Map<String,String> mappapayments = this.payments;
        // No sorting is done here; rows follow the map's iteration order.
        ArrayList<LinearLayout> sortedpaymentslines = new ArrayList<LinearLayout>();;
        if (mappapayments!=null) {
            for (Map.Entry<String,String> entry : mappapayments.entrySet()) {
                double dbll = 0;
                try {
                    // An amount that cannot be parsed is shown as 0.
                    dbll = Double.parseDouble(entry.getValue());
                } catch (Exception ex) {
                    dbll = 0;
                }
                // Display name comes from preferences under PAYMENMETHODSTRING_ plus the key,
                // falling back to the key itself.
                String pavalue = AppUtils.prefs.getString("PAYMENMETHODSTRING_"+entry.getKey(), entry.getKey());
                LinearLayout payli = createLinLay(pavalue, "", "", AppUtils.moneyFormat.format(dbll));
                sortedpaymentslines.add(payli);
            }
        }

        TextView odo = null;
        // Odometer line only when a start reading exists; the end reading is appended when it is
        // also set.
        if (!odoatstart.equals("")) {
            String strodo = AppUtils.getResourceString(R.string.labelodo)+": "+odoatstart;
            if (!odoatend.equals("")) {
                strodo = strodo + " - " + odoatend;
            }
            odo = new TextView(MyApp.getAppContext());
            odo.setTextColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey1000));
            odo.setBackgroundColor(ContextCompat.getColor(MyApp.getAppContext(), R.color.materialgrey2000));
            odo.setGravity(Gravity.LEFT);
            odo.setText(strodo);
        }

        // Order in the panel: title, fare, tip, payments, column titles, session duration, pauses,
        // regular, idle, cancelled, active pause, remaining time, live idle, odometer.
        if (linlaysst!=null) header.addView(linlaysst);
        if (linlayssmanted!=null) header.addView(linlayssmanted);
        for (LinearLayout l : sortedpaymentslines) {
            header.addView(l);
        }
        if (linlay1!=null) header.addView(linlay1);
        if (linlaysse!=null) header.addView(linlaysse);
        if (linlaypausess!=null) header.addView(linlaypausess);
        if (linlaycrs!=null) header.addView(linlaycrs);
        if (linlayidl!=null) header.addView(linlayidl);
        if (linlayann!=null) header.addView(linlayann);
        if (linlaypau!=null) header.addView(linlaypau);
        if (linlaydurataalt!=null) header.addView(linlaydurataalt);
        if (linlayidlestop!=null) header.addView(linlayidlestop);
        if (odo!=null) header.addView(odo);

        return (header);

    }

}
