/*
 * A plain holder of package-private fields with no methods, so code in this package reads and
 * writes the totals directly. Numbers start at zero and the two strings start empty, so a new
 * instance is a fare with nothing counted yet. Separate instances for the GPS and OBD totals let
 * the two meters run side by side without sharing a field.
 */
package com.altavo;

/**
 * The running totals of one fare, kept by FareEngine once for the GPS meter and once for the OBD
 * meter. Distances are in metres, times in seconds, amounts in the tariff's currency.
 */
public class FareState {
    // the fare by distance and time units, and the trip's totals
    float fare;
    double distanceTotal;
    double timeTotal;
    double speed;
    int maxSpeed;
    int unitCount;
    boolean partialUnit;

    // the tariff level (1 to 5) and the unit grid of that level
    int phase;
    int deadlineMode;
    double deadline;
    double speedLimit;
    double includedDistance;
    double includedTime;
    double distanceLimit;
    double timeLimit;
    double unitPrice;
    double exactUnitPrice;
    double unitDivisor;
    int roundMode;

    // waiting: seconds waited so far and now, the charge for them
    double waitPriceTotal;
    double waitPriceCurrent;
    double waitTime;
    double stayTime;
    double nonGpsWait;
    double autoExtra;
    double impatienceRate;
    double impatiencePrice;
    int impatienceNextUpdate;

    // slow-driving surcharge
    boolean slowDelayPassed;
    double slowSeconds;
    double slowSecondsBilled;
    double slowSurcharge;
    double slowSurchargeSum;
    double slowSurchargeTotal;

    // further parts of the price
    double tollSum;
    /**
     * Starts empty rather than null, so text can be appended to it and shown without a null check.
     */
    String tollLog = "";
    boolean approachFeeActive;
    double approachFee;
    double waypointCharge;
    double berCharge;
    double taxAmount;

    // the tariff area the totals belong to
    String areaLcd = "";
    int areaRef;
    int areaSeq;
    int tariffHash;
}
