// Stand-in for Play Billing's BillingResult; the app's code reads the response code as b().
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(" + responseCode + ")";
    }
}
