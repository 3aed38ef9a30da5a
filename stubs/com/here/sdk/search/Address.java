package com.here.sdk.search;

/**
 * Stand-in for the HERE SDK (see SearchEngine): a place's address, its parts and as one text.
 */
public class Address {
    public String houseNumOrName = "";
    public String street = "";
    public String postalCode = "";
    public String city = "";
    public String addressText = "";
}
