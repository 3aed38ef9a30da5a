/*
 * Wraps an AlertDialog.Builder so callers set a title, a message and up to two buttons, then build
 * and show a dialog whose text direction follows AppUtils.isCountryMatch. Button presses reach one
 * ButtonClickListener as 0 for negative and 1 for positive. The listener is read at click time, so
 * it may be set before or after the buttons. Builder settings must be made before show or
 * showIfNotShowing, because each of those creates a fresh dialog from the builder.
 */
package com.altavo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class AlertDialogHelper {
    Context context;
    ButtonClickListener listener;
    AlertDialog.Builder b;
    AlertDialog dialog;
    public AlertDialogHelper (Context c){
        context = c;
        b  = new AlertDialog.Builder(c);
    }
    /**
     * A call before any dialog has been created does nothing, and exceptions thrown while
     * dismissing are swallowed.
     */
    public void dismiss(){
      try{
          if(dialog != null) {
              dialog.dismiss();
          }
      } catch(Exception e){

      }
    }
    public void setListener(ButtonClickListener l){
        listener = l;
    }
    /**
     * Applies to both the builder and any dialog already created. show and showIfNotShowing then
     * force the new dialog to non-cancelable, so only a call made after showing leaves it
     * cancelable.
     */
    public void setCancelable2(boolean cancelable){
        b.setCancelable(cancelable);
        if(dialog != null) {
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);
        }
    }
    public void setTitleAndMessage(String title, String text){
        // A null text throws NullPointerException here. An empty text is replaced by the
        // placeholder.
        if(text.isEmpty()){
            text = "(Missing Text Reference)";
        }
        b.setTitle(title);
        b.setMessage(text);
    }
    public void setNegativeButton(String text){
        b.setNegativeButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(listener != null) {
                    listener.onButtonClicked(0);
                }
            }
        });
    }
    public void setPositiveButton(String text){
        b.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(listener != null) {
                    listener.onButtonClicked(1);
                }
            }
        });
    }
    /**
     * Each call builds a new dialog and overwrites the stored reference, so dismiss and
     * setCancelable2 affect only the latest one. Failures are logged rather than thrown.
     */
    public void show(){
        try{
            dialog = b.create();
            dialog.setCancelable(false);
            if(AppUtils.isCountryMatch()){
                AppUtils.setDialogRtl(dialog);
            } else {
                AppUtils.setDialogLtr(dialog);
            }
            dialog.show();
        } catch(Exception e){
            Log.e("MTC", "heinShowAlertBox?");
        }

    }
    /**
     * An already showing dialog is kept, so repeated calls do not stack dialogs. Otherwise this
     * behaves like show, except that errors are swallowed without logging.
     */
    public void showIfNotShowing(){
        try{
            if(dialog != null && dialog.isShowing()){
            } else {
                dialog = b.create();
                dialog.setCancelable(false);
                if(AppUtils.isCountryMatch()){
                    AppUtils.setDialogRtl(dialog);
                } else {
                    AppUtils.setDialogLtr(dialog);
                }
                dialog.show();
            }
        } catch(Exception e){

        }
    }
    public interface ButtonClickListener {
        void onButtonClicked(int type);
    }
}
