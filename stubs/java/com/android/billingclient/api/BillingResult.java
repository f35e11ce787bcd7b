// Stand-in for Play Billing's BillingResult; the first commit reads the response code as b(),
// BillingManager as getResponseCode().
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(" + responseCode + ")";
    }
}
