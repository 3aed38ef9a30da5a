/*
 * Storage contract for calendar entries: save, list, and query or delete by month and year.
 */
package com.altavo;

import java.util.List;

public  interface CalendarRepository {

        public void saveEntry(CalendarEntry entry);

        public List getAll();

        public List findEntries(String op,int month,int year);

        public int deleteOldEntries(String op,int month,int year);

    }
