/*
 * Carries one fare tariff as a flat, serializable and cloneable record. It holds a polygon of
 * lat/lon vertices, up to five distance/time/price tiers, waiting, slow-speed and surcharge
 * settings, descriptive strings, and a time-slot table kept both as hex (timehex) and as a string
 * of '0'/'1' characters (owntarifsbin). cleantarifread returns the record to defaults before it is
 * refilled, and cleantarifreadOwn builds on it for a locally created tariff with every slot set.
 * setCenterPointAndMap appends the area outline, setInputValues derives editable per-unit values
 * from the stored tiers, and the time-table methods keep the hex and binary forms in step through
 * AppUtils.
 */
package com.altavo;

import android.content.Context;
import android.location.Location;
import android.text.Html;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;

public class tarifdata  implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private static Context mContextblabla;

/**
 * Has no initializer, so it stays null until cleantarifread sets it to "N".
 */
String loginmandatory;

String logourl="";
String companyname="";
String urlgo="";
String urleot="";
String screenshot="";
String emailaddress="";
String tipping="";
String payment="";
String taxicompanytel="";

boolean confirmFare=true;
int digits=0;

// Liste der Ecken als CCordinaten (Lat/Lon) des Tarifs/der Tarife
ArrayList<Double> vectices = new ArrayList<Double>();
ArrayList<String> taxis =  new ArrayList<String>();
ArrayList<String> extras =  new ArrayList<String>();


/**
 * cleantarifread does not touch the rounding settings, so they carry over between reads;
 * cleantarifreadOwn sets roundamount to 0.1.
 */
double roundamount=0;
boolean roundup=false;
boolean rounddown=false;
boolean accrueatend=false;



  /**
   * Center of the tariff area, latitude then longitude; setCenterPointAndMap sets both from the
   * current location.
   */
  double area_centerpoint1;
  double area_centerpoint2;

  double area_mincharge;
  double area_maxcharge;
  int area_ref;

  double increment;

  /**
   * Editable per-unit values derived by setInputValues. cleantarifread leaves every *_input field
   * untouched, so they keep earlier values until recomputed.
   */
  double area_unit_dist1_input=0;
  double area_unit_dist2_input=0;
  double area_unit_dist3_input=0;
  double area_unit_dist4_input=0;
  double area_unit_dist5_input=0;

  double area_unit_time1_input=0;
  double area_unit_time2_input=0;
  double area_unit_time3_input=0;
  double area_unit_time4_input=0;
  double area_unit_time5_input=0;

  double area_wait_price_input=0;
  double area_wait_min_input=0;

  double area_price1_input=0;
  double area_price2_input=0;
  double area_price3_input=0;
  double area_price4_input=0;
  double area_price5_input=0;
  /**
   * Speeds set by setInputValues as 3600 / unit time * unit distance, truncated to int, or 0 when
   * the tier has no time.
   */
  int area_unit_speed1_input=0;
  int area_unit_speed2_input=0;
  int area_unit_speed3_input=0;
  int area_unit_speed4_input=0;
  int area_unit_speed5_input=0;

  String area_WWW;

  /**
   * Five tiers, numbered 1 to 5 across the matching time, distance and price fields, which
   * setInputValues reads together tier by tier.
   */
  double area_unit_time1;
  double area_unit_time2;
  double area_unit_time3;
  double area_unit_time4;
  double area_unit_time5;

  double area_unit_dist1;
  double area_unit_dist2;
  double area_unit_dist3;
  double area_unit_dist4;
  double area_unit_dist5;

  double area_price1;
  double area_price2;
  double area_price3;
  double area_price4;
  double area_price5;

  double area_startingcharge;

  double area_startingcharge_includes;

  double area_tax_amount;

  double area_wait_price;
  double area_wait_min;
  double area_wait_after;
  double area_wait_when_speed_lower;
  int area_slow_speed;
  double area_slow_surch;
  double area_slow_seconds;
  double area_slow_delay;

  double area_limit1;
  double area_limit2;
  double area_limit3;
  double area_limit4;

  String area_validfrom;
  String area_validto;

  String area_owner;

  double area_gaz;

  String area_meas_unit;
  
  String area_ccy;

  String area_desc;
  String area_tarifuserdesc;
  String area_tarifownerdesc;
  String area_lcd;

  String area_country;

  String area_tarifinfo;
  String area_appspecialinstructions;

  String area_complaint;

  String area_loaded;

  double rating;

  int area_seq;

  String area_unit_limit_type1;
  String area_unit_limit_type2;
  String area_unit_limit_type3;
  String area_unit_limit_type4;

  double area_startingcharge_includes_type;

  String area_slow_everytime;

  String area_pers_surch;
  int area_pers_surch_start;
  
  String area_lugg_surch;
  String area_bigcar_surch;


  int area_level;
  int area_private;

  double area_feephone_amount;
  double area_feeWWW_amount;

  String area_feephone_type;
  String area_feeWWW_type;

  String area_tip;
  String area_tax_type;

  /**
   * Time-slot table held in two forms that must agree: owntarifsbin as '0'/'1' characters and
   * timehex as hex; the methods below change one and rebuild the other through AppUtils.
   * sort4quote is not reset by cleantarifread.
   */
  String owntarifsbin;
  String timehex;
  int sort4quote=0;

  /**
   * Resets the record to defaults before a tariff is read into it: the lists are emptied, strings
   * are blanked to "" rather than null, and numbers are zeroed. The *_input and speed fields, the
   * rounding settings and sort4quote are left as they were.
   */
  public void cleantarifread(){
    vectices.clear();
    taxis.clear();
    extras.clear();
    confirmFare=true;
	accrueatend=false;
	logourl="";
	companyname="";
	urlgo="";
	urleot="";
	screenshot="";
	emailaddress="";
	tipping="";
	payment="";
	taxicompanytel="";
	increment=0;
	rome=0;
	timehex="";
	owntarifsbin="";
	digits=0;
	area_ccy="";
	area_desc="";
	area_WWW="";
	// 9999 lies outside every valid latitude and longitude, so the center reads as unset until
	// setCenterPointAndMap runs.
	area_centerpoint1=9999;
	area_centerpoint2=9999;
	area_wait_price=0;
	area_wait_min=0;
	area_mincharge=0;
	area_maxcharge=0;
	area_slow_speed=0;
	area_slow_surch=0;
	area_slow_seconds=0;
	area_slow_delay=0;
	area_ref=0;
	area_country="";
	// The measurement unit defaults to "K" rather than blank.
	area_meas_unit="K";
	area_lcd="";
	area_loaded="";
	area_tarifuserdesc="";
	area_tarifownerdesc="";
	area_tarifinfo="";
	area_appspecialinstructions="";
	area_unit_time1=0;
	area_unit_time2=0;
	area_unit_time3=0;
	area_unit_time4=0;
	area_unit_time5=0;
	area_unit_dist1 =0;
	area_unit_dist2=0;
	area_unit_dist3=0;
	area_unit_dist4=0;
	area_unit_dist5=0;
	area_price1=0;
	area_price2=0;
	area_price3=0;
	area_price4=0;
	area_price5=0;
	area_startingcharge=0;
	area_startingcharge_includes=0;
	area_tax_amount=0;
	area_limit1=0;
	area_limit2=0;
	area_limit3=0;
	area_limit4=0;
	area_wait_after=0;
	area_wait_when_speed_lower=0;
	area_validfrom="";
	area_validto="";
	rating=0;
	area_seq=0;
	area_unit_limit_type1="";
	area_unit_limit_type2="";
	area_unit_limit_type3="";
	area_unit_limit_type4="";
	area_startingcharge_includes_type=0;
	area_slow_everytime="";
	area_pers_surch="";
	area_lugg_surch="";
	area_bigcar_surch="";
	area_private=0;
	area_owner="";
	area_level=0;
	area_feephone_amount=0;
	area_feeWWW_amount=0;
	area_pers_surch_start=0;
	area_tip="";
	area_gaz=0;
	area_tax_type="";
	area_feephone_type="";
	area_feeWWW_type="";
    area_complaint="";
    loginmandatory="N";

	
	
  }
  
  /**
   * Prepares a fresh record for a locally defined tariff. It fully resets, then sets one unit for
   * each distance input, 0.1 for rounding and increment, 0 for reference and sequence, and USD as
   * currency. setAllTimeTable has to run after cleantarifread, because the reset blanks timehex
   * and owntarifsbin.
   */
  public void cleantarifreadOwn(String areadesc, String areatarifuserdesc){
    cleantarifread();
    area_unit_dist1_input = 1;
    area_unit_dist2_input = 1;
    area_unit_dist3_input = 1;
    area_unit_dist4_input = 1;
    area_unit_dist5_input = 1;
    confirmFare=true;
    roundamount=0.1;
    area_ref=0;
    area_seq=0;
    area_desc=areadesc;
    area_tarifuserdesc=areatarifuserdesc;
    area_tarifownerdesc="";
    area_ccy="USD";
    increment=0.1;
   	
   	setAllTimeTable();
	
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
		return super.clone();
  	}
	
  /**
   * Fills timehex with '0' digits and rebuilds owntarifsbin from it through AppUtils.hexToBinary.
   */
  public void removeAllTimeTable(){
    timehex="000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    owntarifsbin=AppUtils.hexToBinary(timehex);
  }
  
  /**
   * Same as removeAllTimeTable but with 'F' digits, the opposite setting for every slot.
   */
  public void setAllTimeTable(){
    timehex="FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    owntarifsbin=AppUtils.hexToBinary(timehex);

  }

  /**
   * Stores the location as the area center, then appends five lat/lon pairs (ten doubles) to
   * vectices. They trace a closed rectangle NE, NW, SW, SE and back to NE. The list is not cleared
   * here, so without a prior cleantarifread the new ring follows any earlier one.
   */
  public void setCenterPointAndMap(Location currentLocation, LatLngBounds bounds){
    // half side of the default square, converted to degrees
    double lineardistance = 0.001567856f * 57.29577951308232;
    double lat;
    double lon;
    double latOne;
    double lonOne;

    area_centerpoint1=currentLocation.getLatitude();
    area_centerpoint2=currentLocation.getLongitude();

    if (bounds == null) {
      // takes a square box around location as default
      lat = area_centerpoint1;
      lon = area_centerpoint2;

      // lineardistance works out to about 0.0898 degrees. Longitude degrees narrow with
      // cos(latitude), so the longitude offset is divided by it. At latitude 60, cos is 0.5 and
      // the offset doubles to about 0.1796, keeping the box roughly square on the ground.
      // 0.017453292519943295 converts degrees to radians.
      latOne = lat + lineardistance;
      lonOne = lon + (lineardistance / Math.cos(lat * 0.017453292519943295));
      vectices.add(latOne);  // top
      vectices.add(lonOne);
      latOne = lat + lineardistance;
      lonOne = lon - (lineardistance / Math.cos(lat * 0.017453292519943295));
      vectices.add(latOne);  // right
      vectices.add(lonOne);
      latOne = lat - lineardistance;
      lonOne = lon - (lineardistance / Math.cos(lat * 0.017453292519943295));
      vectices.add(latOne);  // bottom
      vectices.add(lonOne);
      latOne = lat - lineardistance;
      lonOne = lon + (lineardistance / Math.cos(lat * 0.017453292519943295));
      vectices.add(latOne);  // left
      vectices.add(lonOne);
      latOne = lat + lineardistance;
      lonOne = lon + (lineardistance / Math.cos(lat * 0.017453292519943295));
      vectices.add(latOne);  // back to top
      vectices.add(lonOne);
    }else {
      // defines the area on current map bounds
      double latOneLow;
      double lonOneLow;

      LatLng NortheastMap = bounds.northeast;
      LatLng SouthwestMap = bounds.southwest;
      latOne = NortheastMap.latitude;
      lonOne = NortheastMap.longitude;
      vectices.add(latOne);  // top
      vectices.add(lonOne);
      // The two corners that bounds does not give are built by mixing its corners. Northeast
      // latitude with southwest longitude gives the northwest corner, and southwest latitude with
      // northeast longitude gives the southeast.
      latOneLow = SouthwestMap.longitude;
      vectices.add(latOne);  // right
      vectices.add(latOneLow);
      double latTwo = SouthwestMap.latitude;
      double lonTwo = SouthwestMap.longitude;
      vectices.add(latTwo);  // bottom
      vectices.add(lonTwo);
      lonOneLow = NortheastMap.longitude;
      vectices.add(latTwo);  // left
      vectices.add(lonOneLow);
      vectices.add(latOne);  // back to top
      vectices.add(lonOne);
    }
  }


  /**
   * Derives the editable *_input values from the five stored tiers, after defaulting increment to
   * the first tier price when it is zero. For each tier with a nonzero distance, the price is
   * rescaled to one distance unit. For example, price 0.2 over distance 0.1 gives 0.2 * 10 = 2.0,
   * with dist_input 1 and time_input 0. A tier with zero distance keeps whatever input values it
   * had.
   */
  public void setInputValues(){
    if (increment==0) increment=area_price1;


    // Time 30 with distance 0.1 gives 3600 / 30 * 0.1 = 12. The zero check keeps a tier without
    // time from dividing by zero.
    if (area_unit_time1!= 0 )  area_unit_speed1_input=(int) (3600 / area_unit_time1 * area_unit_dist1);
    else area_unit_speed1_input=0;
    if (area_unit_dist1!= 0 ) {
      area_unit_dist1_input =1;
      area_price1_input=area_price1 * (1/area_unit_dist1);
      area_unit_time1_input=0;
    }

    if (area_unit_time2!= 0 ) area_unit_speed2_input=(int) (3600 / area_unit_time2 * area_unit_dist2);
    else area_unit_speed2_input=0;
    if (area_unit_dist2!= 0 ) {
      area_unit_dist2_input =1;
      area_price2_input=area_price2 * (1/area_unit_dist2);
      area_unit_time2_input=0;
    }

    if (area_unit_time3!= 0 ) area_unit_speed3_input=(int) (3600 / area_unit_time3 * area_unit_dist3);
    else area_unit_speed3_input=0;
    if (area_unit_dist3!= 0 ) {
      area_unit_dist3_input =1;
      area_price3_input=area_price3 * (1/area_unit_dist3);
      area_unit_time3_input=0;
    }

    if (area_unit_time4!= 0 ) area_unit_speed4_input=(int) (3600 / area_unit_time4 * area_unit_dist4);
    else area_unit_speed4_input=0;
    if (area_unit_dist4!= 0 ) {
      area_unit_dist4_input =1;
      area_price4_input=area_price4 * (1/area_unit_dist4);
      area_unit_time4_input=0;
    }

    if (area_unit_time5!= 0 ) area_unit_speed5_input=(int) (3600 / area_unit_time5 * area_unit_dist5);
    else area_unit_speed5_input=0;
    if (area_unit_dist5!= 0 ) {
      area_unit_dist5_input =1;
      area_price5_input=area_price5 * (1/area_unit_dist5);
      area_unit_time5_input=0;
    }

    // Waiting values are copied unchanged.
    area_wait_min_input=area_wait_min;
    area_wait_price_input=area_wait_price;

  }

  /**
   * Inverts every '0' and '1' in owntarifsbin, then rebuilds timehex from it. The temporary '2'
   * keeps the second replacement from undoing the first, so owntarifsbin must not already contain
   * '2'. It must also be non-null, which cleantarifread and the two set methods ensure.
   */
  public void swapAllTimeTable(){
    owntarifsbin=owntarifsbin.replaceAll("0","2");
    owntarifsbin=owntarifsbin.replaceAll("1","0");
    owntarifsbin=owntarifsbin.replaceAll("2","1");
    timehex=AppUtils.binaryToHex(owntarifsbin);
  }

  int rome;

        /**
         * Builds the display label. area_desc and a colon come first when area_ref is negative or
         * AppUtils.isShowUserDesc() is true, then area_tarifuserdesc, then a superscript-asterisk
         * mark when area_ref is negative. With area_ref -1, area_desc "City" and
         * area_tarifuserdesc "Day", the label starts "City:Day" followed by the mark.
         */
        public String toString() {
        	
            return (area_ref < 0 || AppUtils.isShowUserDesc() ? area_desc + ":": "") + area_tarifuserdesc + (area_ref < 0 ? Html.fromHtml("<sup>*</sup>") : "");
        }

}
