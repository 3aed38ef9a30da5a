/*
 * Receives the from date and the to date through separate calls.
 */
package com.altavo;

import java.util.Date;

public interface DateCallback{
    public void onFromDate(Date date);
    public void onToDate(Date date);
}
