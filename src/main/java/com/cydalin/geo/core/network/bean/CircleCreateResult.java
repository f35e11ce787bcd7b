/*
 * Carries a single integer id, the only field of this result payload.
 */
package com.cydalin.geo.core.network.bean;

public class CircleCreateResult {
    public int id;
}
