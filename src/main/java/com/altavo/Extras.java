/*
 * Shows the extras of one tariff area as a list of rows, and lets the user add or remove items,
 * edit some prices and set a surcharge percentage. onCreate reads the area's tarifdata from the
 * intent, builds areaKey from area_ref and area_seq, takes its flat extras list and opens the
 * "EXTRASRUNNING" preferences, and only then calls rebuildList, which needs all of these. Row
 * buttons and dialogs reach increment, decrement and setAmount through the static call helpers.
 * Those methods store counts and amounts under areaKey-index and areaKey-(index+2), recompute
 * FareEngine.accruedPrice2 with computeExtrasTotal, may toggle the meter and rebuild the whole
 * list.
 */
package com.altavo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * State is kept in fields so that listeners created during rebuildList and the dialogs can still
 * reach areaKey, items and the preferences after onCreate has returned.
 */
public class Extras extends AppCompatActivity
{ ImageView backButton;
  LinearLayout layout;
  /**
   * Prefix of every preference key, built in onCreate as area_ref-area_seq so that counts of
   * different areas don't share keys; it stays null if the intent data can't be read.
   */
  String areaKey;
  /**
   * Flat list of the area's extras, four entries per extra: the type code at i, the display text
   * at i+1, the price at i+2 and the permitted count at i+3, with i a multiple of four. setAmount
   * can replace a price entry.
   */
  ArrayList items = new ArrayList();
int textSize;
int rowHeight;//height of the icon and value cells of a row
  /**
   * A single editor is reused for every write, and each change is followed by a synchronous
   * commit.
   */
  SharedPreferences.Editor prefsEditor;
  SharedPreferences prefs;
  Context context;
   Thread worker=null;
     /**
      * Holds the last dialog built by showEditDialog and is replaced on each call.
      */
     AlertDialog dialog;
   
    /**
     * Rebuilds the list only for clicks from the view with id tarif_refresh_button, so stored
     * counts and amounts are read and shown again.
     */
    public class RefreshClickListener implements View.OnClickListener {
   
     public void onClick(View v) {
  	    int id=v.getId();
  	 
  	    if (id==R.id.tarif_refresh_button) {
  	    	rebuildList();
  	    } 
     }
   }
    
    
  /**
   * Cleared at the start of every rebuildList.
   */
  ArrayList tasks = new ArrayList();
  

     
 
     /**
      * These static helpers let anonymous listeners call the private methods of a given Extras
      * instance. The index strings are positions in items.
      */
     static void callIncrement(Extras obj, String i){
         obj.increment(i);
     }
     static void callDecrement(Extras obj, String i){
         obj.decrement(i);
     }

     static void callShowEditDialog(Extras obj, String i, String hint){
         obj.showEditDialog(i, hint);
     }
     static void callSetAmount(Extras obj, String i, double amount){
         obj.setAmount(i, amount);
     }


    /**
     * Lowers the count of the extra whose type entry is at index by one and recomputes its amount
     * as unit price times the new count. Example: price "2.50" with stored count "3" gives count 2
     * and amount 5.0. rebuildList attaches the minus listener that calls this only when the count
     * is above zero.
     */
    private void decrement(final String index){
        final int i = Integer.parseInt(index);
        // The count is stored as a string under areaKey-i, and parseInt throws if the stored
        // string is not an integer.
        String key = areaKey + "-"+i;
        //get the previous number of items of type index
        int num = Integer.parseInt(prefs.getString(key, "0"));
        //decrement and save
        num = num -1;
        prefsEditor.putString(key, "" + num);
        prefsEditor.commit();
        //get the item amount
        key = areaKey + "-"+ (i + 2);
        String p = prefs.getString(key, "0");
        // The unit price comes from the price entry in items and becomes 0.0 when that entry
        // doesn't parse.
        double a = AppUtils.parseDoubleOrDefault(0.0, (String) items.get(i + 2));
        //amount for the current count
        a = a * num;

        String type = (String) items.get(i);
        // For a P extra the price is a percentage of FareEngine.getEffectiveMinimum(). Price 10
        // with count 1 and a minimum of 20.0 gives 20.0*10/100 = 2.0, and a minimum of zero or
        // below gives 0. autoSwitch is set to true on every P change.
        if(type.equals("P")){
            FareEngine.autoSwitch = true;
            double percentAmount = FareEngine.getEffectiveMinimum() * a / 100.0;
            if (!(FareEngine.getEffectiveMinimum() <= 0.0)) {
                a = percentAmount;
            }else  {
                a = 0;
            }
        }

        // The lowered count is kept in both branches; only the stored amount differs.
        if (FareEngine.isStopped) {
            //if stopped reset the current area price to 0
            prefsEditor.putString(key, "0");
        } else {
            //save the decremented value
            prefsEditor.putString(key, "" + a);
        }
        prefsEditor.commit();
        // Both branches recompute the total and rebuild the list, but the meter is toggled for an
        // F extra only while it is not stopped.
        if (!FareEngine.isStopped) {
            //add up all amounts and show
            FareEngine.accruedPrice2 = FareEngine.computeExtrasTotal();
            rebuildList();
            //Only toggle if it is of type F
            if (type.equals("F")) {
                FareEngine.toggleMeter();
            }
        }else{
            //add up all amounts and show
            FareEngine.accruedPrice2=FareEngine.computeExtrasTotal();
            rebuildList();
        }
    }

    /**
     * Raises the count at index by one and stores unit price times the new count as the amount
     * under areaKey-(index+2). Unlike decrement, the amount is stored even while the meter is
     * stopped. Example: price "4" with count 0 gives count 1 and amount 4.0. The plus listener is
     * attached only while the permitted count exceeds the current count.
     */
    private void increment(final String index){
        final int i=Integer.parseInt(index);
        String key = areaKey + "-"+i;
        //get the previous number of items of type index
        int num = Integer.parseInt(prefs.getString(key, "0"));
        //increment and save
        num = num +1;
        // The new count is only staged here; it is committed together with the amount below.
        prefsEditor.putString(key, "" + num);

        //get the item amount
        String p = (String) items.get(i + 2);
        double a=AppUtils.parseDoubleOrDefault(0.0, p);
        //amount for the current count
        a = a * num;
        String type = (String) items.get(i);
        if(type.equals("P")){
            FareEngine.autoSwitch = true;
            double percentAmount = FareEngine.getEffectiveMinimum() * a / 100.0;
            if (!(FareEngine.getEffectiveMinimum() <= 0.0)) {
                a = percentAmount;
            }else {
                a = 0;
            }
        }
        key = areaKey + "-"+(i + 2);
        //save the incremented value
        prefsEditor.putString(key, "" + a);
        prefsEditor.commit();
        if (!FareEngine.isStopped) {
            //add up all amounts and show
            FareEngine.accruedPrice2 = FareEngine.computeExtrasTotal();
            rebuildList();
            //Only toggle if it is of type F
            if (type.equals("F")) {
                FareEngine.toggleMeter();
            }
        }else{
            //add up all amounts and show
            FareEngine.accruedPrice2=FareEngine.computeExtrasTotal();
            rebuildList();
        }
    }

    /**
     * Opens a dialog to enter a new price for position key in items. The current value is shown as
     * a grey hint, except "-", which is put in as real text so that the entry starts with a minus
     * sign.
     */
    private void showEditDialog(final String key, String value) {
        //signed decimal input, the current value is shown as hint
        final EditText et = new EditText(context);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setTextSize(AltaVoActivity.dialogTextSize);
        if(value.equals("-"))
            et.setText(value);
        else
            et.setHint(value);

        TextView title = AppUtils.createLabelView(AppUtils.getResourceString(R.string.extramenu_a));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String s = " \u2796";
        builder.setMessage(R.string.zeile_aendern)
                .setCancelable(false)
                .setView(et)
                .setCustomTitle(title)
                .setNegativeButton(s, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                        // The minus button closes this dialog and opens a fresh one with "-"
                        // already entered, so the user can type a negative value.
                        Extras.callShowEditDialog(Extras.this, key, "-");
                    }
                })
                .setNeutralButton(AppUtils.getResourceString(R.string.anullieren), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                    }
                })
                .setPositiveButton(AppUtils.getResourceString(R.string.ueebernehmen), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        String s = et.getText().toString();
                        double d1;
                        try {
                            // Commas become dots before parsing, so "12,5" gives 12.5. Text that
                            // still doesn't parse, including an empty field, closes the dialog
                            // without any change.
                            d1 = Double.parseDouble(s.replaceAll(",", "."));
                            Extras.callSetAmount(Extras.this, key, d1);
                        } catch (Exception e) {

                        }

                        d.cancel();
                    }
                });
        dialog = builder.create();
        dialog.show();
        // Styling comes after show() because an AlertDialog creates its buttons only when it is
        // shown.
        AppUtils.styleDialogButtons(dialog);
    }

         
    /**
     * Stores an entered price d for position index in items (the price entry of an extra) under
     * areaKey-index. It also writes d into items, so rebuildList and later increment or decrement
     * calls use it as the unit price.
     */
    private void setAmount(String index, double d)
    { String key;
	  int i;
 
	    i=Integer.parseInt(index); 
	   
	    
	    key = areaKey + "-"+i; 
	    //save the entered value
      prefsEditor.putString(key, "" + d);
      prefsEditor.commit();
      
      items.set(i, ""+d);
  //add up all amounts and show
      if(!AppUtils.prefs.getBoolean("STOPPED", true)){      
	      FareEngine.accruedPrice2=FareEngine.computeExtrasTotal();
	      FareEngine.accruedPrice=-999;
    	  FareEngine.toggleMeter();
	    }else{
	      FareEngine.accruedPrice2=FareEngine.computeExtrasTotal();
	    }
      
        rebuildList();
         
}
      
 
 
/**
 * Appends one horizontal row to layout: left image, name, right image, price text and value text.
 * Widths are split by the weights 10, 70, 10, 30 and 20 out of 140, so the name takes half the
 * row. Images are first detached from any earlier parent, because a view can have only one parent.
 * A null middlebottom is replaced by an empty TextView. Returns the value cell.
 */
public TextView addRow(ImageView left, ImageView right,TextView middletop,TextView middlebottom, String value)
{ LinearLayout linearLayout = new LinearLayout(this);
	linearLayout.setBackgroundColor(Color.WHITE);
	linearLayout.setOrientation(LinearLayout.HORIZONTAL);	
	linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   	 
   	layout.addView(linearLayout);
   	
	 
   	 //left image
   	left.setLayoutParams(new LinearLayout.LayoutParams(0, rowHeight , (float)10));
   	 if (left.getParent()!=null)
	 	((ViewGroup)left.getParent()).removeView(left); 
   	   linearLayout.addView(left);
   	  
   	 //item name
   	middletop.setLayoutParams(new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT, 70));
    middletop.setTextColor(Color.BLACK);
   	middletop.setBackgroundColor(Color.WHITE);
    linearLayout.addView(middletop); 
   	       
   	  //right image
   	right.setLayoutParams(new LinearLayout.LayoutParams(0, rowHeight , (float)10));
   	 if (right.getParent()!=null)
	 	((ViewGroup)right.getParent()).removeView(right); 
   	    linearLayout.addView(right);
   	    
   	 if (middlebottom==null)
   	 {middlebottom=new TextView(context);
   	 	middlebottom.setText("");
   	 }
   	middlebottom.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
   	middlebottom.setGravity(Gravity.RIGHT);	middlebottom.setMaxLines(1);
	middlebottom.setTextColor(Color.BLACK);
	// The middle text cells get only their own content height, while the image and value cells use
	// rowHeight.
	middlebottom.setBackgroundColor(Color.WHITE);
 
	linearLayout.addView(middlebottom);
   	
   	 //value column
   	 TextView tv3 = new TextView(context);
     tv3.setLayoutParams(new LinearLayout.LayoutParams(0, rowHeight , 20));
     tv3.setTextColor(Color.BLACK);
     tv3.setBackgroundColor(Color.WHITE);
     tv3.setMaxLines(1);
     tv3.setGravity(Gravity.RIGHT);	
     tv3.setText(value);
      if (tv3.getParent()!=null)
 	 	((ViewGroup)tv3.getParent()).removeView(tv3); 
     
     linearLayout.addView(tv3);
     return tv3;
} 
     
/**
 * Discards every row and builds one for each A, P, F or S extra from items and the stored counts,
 * each followed by a separator. Preferences are read fresh on each call, so calling it after any
 * change shows the current state. It needs areaKey, items and prefs from onCreate, and a stored
 * count that isn't an integer throws out of this method.
 */
public void rebuildList() 
{   tasks.clear();
    int num;
    layout=(LinearLayout) findViewById(R.id.extra_layout);
    layout.removeAllViews();
    boolean hasMenuEntries=false;
    //iterate over the extras, four list entries per extra
    for (int i=0; i<items.size(); i=i+4) {
        String type = (String) items.get(i);
        //any entry counts, but only the types A, P, F and S get a row
        hasMenuEntries=true;
        if (!(type.equals("A"))&&!(type.equals("P"))&&!(type.equals("F"))&&!(type.equals("S"))) {
            continue;
        }
        // A permitted count that doesn't parse becomes 0, which hides both buttons for any
        // non-negative count.
        final int num_permitted = AppUtils.parseIntOrDefault(0, (String) items.get(i + 3));
        final String TXT=(String) items.get(i + 1);
        String key = areaKey + "-" + i;
        String value=prefs.getString(key, "0");
        String value2 = value;
        num = Integer.parseInt(value);

        //plus button while more items are permitted
        final ImageView imageView2 = new ImageView(context);
        // The plus ImageView is added even when it has no image or listener, so the row keeps its
        // column widths.
        if(num_permitted>num) {
            imageView2.setImageResource(R.drawable.plus);
            final String indexS = "" + i;
            imageView2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    callIncrement(Extras.this, indexS);
                }
            });
        }
        //set image padding
        imageView2.setPadding(10,5,0,5);

        //minus button while items are selected
        final ImageView imageView = new ImageView(context);
        imageView.setPadding(10,5,0,5);
        // The minus button needs both a positive count and a nonzero permitted count.
        if(num>0&&num_permitted!=0) {
            imageView.setImageResource(R.drawable.minus);
            final String indexS = "" + i;
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    callDecrement(Extras.this, indexS);
                }
            });
        }

        //price of the extra, editable for some types
        final TextView tv2 = new TextView(context);
        tv2.setGravity(Gravity.RIGHT);
        tv2.setMaxLines(2);
        String money = "";
            // For an F extra the shown price is the item price, or the stored amount when the item
            // price is zero, formatted. Otherwise it is the login value
            // QUOTESLASTCALCULATIONWITHDISCOUNT, and an empty result shows the button_zero text.
            // Only the row whose text equals the flatrate string opens the edit dialog, with the
            // old price as hint.
            if(type.equals("F")) {
                String oldPrice = AppUtils.getLoginString("QUOTESLASTCALCULATIONWITHDISCOUNT");
                if (oldPrice.equals(""))
                    oldPrice = "";
                String current_price = (String) items.get(i + 2);
                double current_price_number = AppUtils.parseDoubleOrDefault(0.0, current_price);
                if(current_price_number == 0){
                    String key1 = areaKey + "-"+(i + 2);
                    current_price = prefs.getString(key1, current_price);
                    current_price_number = AppUtils.parseDoubleOrDefault(0.0, current_price);
                }
                if(current_price_number != 0) oldPrice = AppUtils.moneyFormat.format(current_price_number);
                if(oldPrice.equals("")){
                    money = AppUtils.getResourceString(R.string.button_zero);
                }else{
                    money = oldPrice;
                }
                String txt=(String) items.get(i + 1);
                // Writes the row text and the flatrate label to the error log on every rebuild.
                Log.e("MTC_ext",txt + " " + AppUtils.getResourceString(R.string.flatrate));
                if(txt.equals(AppUtils.getResourceString(R.string.flatrate))){

                    final String priceIndex = "" + (i + 2);
                    final String oldPriceFinal=  oldPrice;
                    tv2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            callShowEditDialog(Extras.this, priceIndex, oldPriceFinal);
                        }});
                }
            }
            if(type.equals("A")){
                double price = AppUtils.parseDoubleOrDefault(0.0, (String) items.get(i+2));
                money = AppUtils.moneyFormat.format(price);

            }
            // For an S extra a zero price shows the button_zero text. Rows labelled
            // quotehint_price or quotehint_pausetime show no price and can't be clicked. The
            // dialog hint is empty while the zero text is shown.
            if(type.equals("S")) {
                String price = (String) items.get(i + 2);
                double price_number = AppUtils.parseDoubleOrDefault(0.0, price);
                if(price_number == 0){
                    money = AppUtils.getResourceString(R.string.button_zero);
                } else {
                    money = AppUtils.moneyFormat.format(price_number);
                }
                boolean clickable = true;
                String txt=(String) items.get(i + 1);
                if(txt.equals(AppUtils.getResourceString(R.string.quotehint_price))){
                    clickable = false;
                    money = "";
                }
                if(txt.equals(AppUtils.getResourceString(R.string.quotehint_pausetime))){
                    money = "";
                    clickable = false;
                }
                final String priceIndex = "" + (i + 2);
                final String oldPriceFinal;
                if(money.equals(AppUtils.getResourceString(R.string.button_zero))) oldPriceFinal = "";
                else oldPriceFinal = money;
                if(clickable){
                    tv2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            callShowEditDialog(Extras.this, priceIndex, oldPriceFinal);
                        }});
                }
            }
            // For a P extra the price is shown with "%". A zero price instead shows the
            // whole-number login percent FLATRATESURCHARGEPERCENT with a keyboard sign, and
            // tapping it opens an input dialog for integers.
            if(type.equals("P")){
                String priceValue = (String) items.get(i + 2);
                try {
                    double priceValueDouble = AppUtils.parseDoubleOrDefault(0.0, priceValue);
                    money = AppUtils.moneyFormat.format(priceValueDouble) + "%";
                    if(priceValueDouble == 0.0){
                        final String currentPercent = AppUtils.getLoginString("FLATRATESURCHARGEPERCENT");
                        money = AppUtils.parseIntOrDefault(0, currentPercent) + "% \u2328";
                        tv2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final EditText input = new EditText(Extras.this);
                                input.setText(currentPercent);
                                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                input.setSelection(input.length());
                                // Asks for the soft keyboard on the input field.
                                InputMethodManager imm = (InputMethodManager) Extras.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

                                TextView title = AppUtils.createLabelView(AppUtils.getResourceString(R.string.surcharge_changeamount) + "\n"
                                        + "[ " + AppUtils.getFlatRateMaxSurcharge() + " , -" + AppUtils.getFlatRateMaxDiscount() + " ]");

                                // The builder uses MyApp.getCurrentActivity() as its context
                                // rather than this activity.
                                AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.getCurrentActivity());
                                builder.setCustomTitle(title);
                                builder.setView(input);
                                builder.setCancelable(true);
                                builder.setPositiveButton("\u2705", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The typed text is saved as it is and the list is rebuilt
                                        // to show it. The range is enforced only by the watcher
                                        // below, which disables this button.
                                        AppUtils.setLoginString("FLATRATESURCHARGEPERCENT", input.getText().toString());
                                        rebuildList();
                                    }
                                });
                                builder.setNegativeButton("\u274c", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                final AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                if(!isFinishing()) {
                                    dialog.show();
                                }
                                //only allow values within the permitted discount and surcharge range
                                input.addTextChangedListener(new TextWatcher() {

                                    // Example: with a maximum discount of 10 and a maximum
                                    // surcharge of 15, -12 disables the OK button, -10 and 15
                                    // enable it, and 16 disables it. Text that isn't an integer
                                    // counts as 0 and enables it. The check runs only after an
                                    // edit, so the prefilled value is not checked.
                                    public void afterTextChanged(Editable s) {
                                        int n = AppUtils.parseIntOrDefault(0, input.getText().toString());

                                        if (n < 0) {
                                            if (n < -AppUtils.getFlatRateMaxDiscount()) {
                                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                            } else {
                                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                            }
                                        }

                                        if (n >= 0) {
                                            if (n > AppUtils.getFlatRateMaxSurcharge()) {
                                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                            } else {
                                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                            }
                                        }
                                    }

                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                });
                            }
                        });
                    }
                } catch (Exception exc){
                    // value2 holds the stored count string read for this row.
                    money = value2;
                }
            }
        tv2.setText(money);
        String value3 = "";
         // For an S extra the value column shows the stored amount, formatted, only when both the
         // amount and the count are nonzero.
         if(type.equals("S")){
            //show the fixed price if specified

            String key1 = areaKey + "-"+(i + 2);
            double fixedPriceFare = AppUtils.parseDoubleOrDefault(0.0, prefs.getString(key1, "0"));
            if ((fixedPriceFare != 0) && (num != 0)) {
                    value3 =  AppUtils.moneyFormat.format(fixedPriceFare);
                }

        }
        //show notice if it has a fixed price
        if (type.equals("F")) {
            String key1 = areaKey + "-" + (i + 2);
            double fixedPriceFare = AppUtils.parseDoubleOrDefault(0.0, prefs.getString(key1, "0"));
            // For an F extra the hint_fixedfare text shows when either the stored amount or the
            // count is nonzero.
            if ((fixedPriceFare != 0) || (num != 0)) {
                value3 = AppUtils.getResourceString(R.string.hint_fixedfare);
            }
        }
        // For A and P extras the stored amount is formatted when both it and the count are
        // nonzero; a P extra shows "---" instead while the meter is stopped.
        if (type.equals("A")||type.equals("P")) {
            String key1 = areaKey + "-"+(i + 2);
            String storedAmount=prefs.getString(key1, "0");
            double f=0.0;
            try {
                f=Double.parseDouble(storedAmount);
            } catch (Exception e) {
                value3 = storedAmount; //invalid format, show as stored
            }
            // After a parse failure f stays 0, so the raw stored string set above is left in
            // place.
            if ((f!=0)&&(num!=0)) {
            	value3 = AppUtils.moneyFormat.format(f);
                if(FareEngine.isStopped && type.equals("P")) value3 = "---";
            }
        }

        	TextView tvdesc = new TextView(context);
        	tvdesc.setGravity(Gravity.LEFT);
        	tvdesc.setMaxLines(1);
            tvdesc.setText(TXT);
            tvdesc.setPadding(20,0,0,0);
        	// The plus image goes on the left and the minus image on the right, with the price in
        	// the fourth column and value3 in the last.
        	this.addRow(imageView2,imageView, tvdesc, tv2, value3);

        //separator line
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE); 
    	tv.setBackgroundColor(Color.LTGRAY);
    	// Unit 2 is scaled pixels, so the separator is a 3 sp light grey strip.
    	tv.setTextSize(2,3);
    	tv.setGravity(Gravity.LEFT);    
    	tv.setText("");
    	layout.addView(tv);    		
   
        }
     // Shown only when items is empty, since every entry of any type sets the flag.
     if (!hasMenuEntries) {
         //no tariff defined
         TextView tv = new TextView(context);
         tv.setTextColor(Color.BLACK);
         tv.setBackgroundColor(Color.WHITE);
         tv.setTextSize(2,textSize);
         tv.setGravity(Gravity.CENTER);
         tv.setText(AppUtils.getResourceString(R.string.no_tarif2));
         layout.addView(tv);     	 
     };
    // When dispatch is active and the request list is non-null and empty, a no-ride-requests note
    // is added, plus a login error line if login isn't done.
    if (AltaVoActivity.isDispatchActive())
         if(FareEngine.rideRequests!=null)
        	 if (FareEngine.rideRequests.size()==0)
        	 {	 
        		TextView tv = new TextView(context);
                tv.setTextColor(Color.BLACK);
                tv.setBackgroundColor(Color.WHITE);
                tv.setTextSize(2,textSize);
                tv.setGravity(Gravity.LEFT);
                tv.setText(AppUtils.getResourceString(R.string.no_ride_requests));
                layout.addView(tv);
                if(!AppUtils.isLoginDone()) {
                    tv = new TextView(context);
                    tv.setTextColor(Color.BLACK);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setTextSize(2, textSize);
                    tv.setGravity(Gravity.LEFT);
                    tv.setText(AppUtils.getResourceString(R.string.serviceloginerror));
                    layout.addView(tv);
                }
        	 }
}
 
 
public void onCreate(Bundle savedInstanceState) 
{  
  // WRAP_CONTENT as row height lets the image and value cells size to their content.
  rowHeight=LinearLayout.LayoutParams.WRAP_CONTENT;
  int res=0;//for middle field content
	   
  super.onCreate(savedInstanceState);
  setContentView(R.layout.extras_main);
    
  backButton = (ImageView) findViewById(R.id.extra_home_button);
  backButton.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
      // The back arrow closes the screen through the superclass's default back handling.
      Extras.super.onBackPressed();
    }
  });

	textSize=22;
  MTextView caption=(MTextView) findViewById(R.id.caption_textview);
  
  ImageView refreshButton = (ImageView) findViewById (R.id.tarif_refresh_button);
  refreshButton.setImageResource(R.drawable.refresh);
  refreshButton.setOnClickListener(new RefreshClickListener());
  refreshButton.setVisibility(View.VISIBLE);

  context = this;
  // Rotation follows the sensor only while the meter is stopped; while it runs, the orientation is
  // locked.
  if (FareEngine.isStopped)
	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  else
	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
  
  DebugLog.logBreadcrumb("U=Extras selected");
  
  res=R.string.extramenu_a;
     String TXT=AppUtils.getResourceString(res);
  
  Bundle extras = getIntent().getExtras();
// The tarifdata comes from the "tarifread" extra. Any failure is swallowed, which leaves items
// empty and areaKey null, so the caption has no area description and the list shows only the
// no-tariff text.
try {	  
  tarifdata t=(tarifdata)extras.getSerializable("tarifread");
  TXT=TXT+" ("+t.area_tarifuserdesc+")";
  areaKey = t.area_ref+"-"+t.area_seq;
  items=t.extras;
} catch (Exception e) {}; 
  	
  
  caption.setText(TXT);	  
  // Counts and amounts persist in "EXTRASRUNNING" and outlive this activity instance.
  prefs = this.getSharedPreferences("EXTRASRUNNING", MODE_PRIVATE);
  prefsEditor = prefs.edit();

  // Any exception while building the list, such as a stored count that isn't an integer, closes
  // the activity.
  try {
    rebuildList();	  
  } catch (Exception e) 
  {   this.finish();		  
  };

  

  // The information dialog appears on every create until the user presses its neutral button,
  // which stores "Y"; the cross button only closes it.
  if(!AppUtils.getLoginString("FAREWITHDISCOUNTORSURCHARGE").equals("Y")){
      runOnUiThread(new Runnable() {
          public void run() {
              TextView title = AppUtils.createLabelView(AppUtils.getResourceString(R.string.discountorsurcharge));
              AlertDialog.Builder b = new AlertDialog.Builder(Extras.this)
                      .setCancelable(true)
                      .setCustomTitle(title)
                      .setMessage(AppUtils.getResourceString(R.string.discountorsurchargecontent));


              b.setNegativeButton("\u274c", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  }
              });
              b.setNeutralButton(AppUtils.getResourceString(R.string.discountorsurcharge_ver3), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      AppUtils.setLoginString("FAREWITHDISCOUNTORSURCHARGE", "Y");
                  }
              });

              AlertDialog d = b.create();
              d.show();
          }
      });

  }
}


public void onDestroy() { 
   super.onDestroy();
   // The field is read once into a local, so the null check, isAlive and interrupt all act on the
   // same thread object.
   Thread worker=this.worker;
   if (worker!=null)
    if (worker.isAlive()) worker.interrupt();
   
}


public void onPause()
{   super.onPause();
    // Records a breadcrumb that the screen went to the background.
    DebugLog.logBreadcrumb("I=backgroundExtras");
}             
             
    }
