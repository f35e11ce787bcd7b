/*
 * Holds a SKU name with purchase and expiry timestamps stored as longs.
 */
package com.cydalin.geo.core.network.bean;

public class PaymentInfoBean {

    public String sku_name;
    public long purchase_date_ms;
    public long expires_date_ms;
}
