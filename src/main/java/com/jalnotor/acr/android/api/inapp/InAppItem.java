/*
 * Plain mutable record for one in-app product and whether it has been purchased.
 */
package com.jalnotor.acr.android.api.inapp;

public class InAppItem {

    public String name;
    public String id;
    public String description;
    public String price;
    public boolean purchased;

}
