/*
 * Holds one calendar entry: title, subtitle, notes, location, colour, start and end times, month
 * and year, each behind a getter and setter. Constructing any instance also records, in private
 * shared preferences, the time at which the first instance was created.
 */
package com.altavo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class CalendarEntry {


    private int month;

    private String title;

    private String subtitle;

    private String notes;

    private String location;

    private long startTime;

    private long endTime;

    private String color;

    private int year;

    public CalendarEntry()
    {
     // Uses the application context from MyApp, so that context must exist before any entry is
     // constructed.
     SharedPreferences prefs= MyApp
             .getAppContext()
             .getSharedPreferences("CALENDARPREFERENCES", Context.MODE_PRIVATE);

        //Is it the very first entry? Store its timestamp in Shared Preferences:
        if(prefs.getLong("VERYFIRSTCALENDARDENTRY",0)==0)
        {
          // Reached only while the stored value is still the default 0, so the timestamp is
          // written once and later constructions leave it unchanged.
          SharedPreferences.Editor editor = prefs.edit();
          editor.putLong("VERYFIRSTCALENDARDENTRY",new Date().getTime());
          // commit writes synchronously on the calling thread, unlike apply.
          editor.commit();
        }

    }

    public int getMonth() {
        return month;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getNotes() {
        return notes;
    }

    public String getLocation() {
        return location;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getColor() {
        return color;
    }

    public int getYear() {
        return year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
