/*
 * Caches a Place with a set of integer ids and a time value.
 */
package com.cydalin.geo.core.network.bean;

import com.cydalin.geo.common.address.Place;

import java.util.Set;

public class HistoryCacheBean {

    public Place place;
    public Set<Integer> idList;
    public long time;
   }
