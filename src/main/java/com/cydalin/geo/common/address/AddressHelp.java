/*
 * Resolves a Location to a readable address, first from a list of earlier results and otherwise
 * through the platform Geocoder, with a Mapbox fallback step entered only when a token is set and
 * the network is up. Results are kept newest-first, capped at 200, and the whole list is written
 * to shared preferences as JSON after each addition, so the singleton's constructor can reload it
 * on the next start. A cached entry matches when it lies less than 10 metres from the query. When
 * coordinate offsetting is enabled, the WithOffset entry points convert the point to GCJ first.
 * After a geocoder result lands over 500 m away, later queries are converted back to WGS before
 * geocoding. Points where a lookup found nothing while online go into a bounded retry queue, so
 * the Mapbox step is skipped near them.
 */
package com.cydalin.geo.common.address;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import app.util.LocationConverter;

import app.log.KLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydalin.geo.common.AnalyticsTracker;
import com.cydalin.geo.common.LimitQueue;
import com.cydalin.geo.common.network.NetUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressHelp
{

    /**
     * Radius in metres, the unit Location.distanceTo returns, within which a cached or failed
     * point counts as the same place.
     */
    private static final double NEARBY_DISTANCE = 10;
    private Context context;
    private SharedPreferences preferences;

    /**
     * Newest entry at index 0; every read and insert outside the constructor synchronizes on the
     * list itself.
     */
    private final List addressCacheList = new LinkedList<>();
    //Mapbox
    private final LimitQueue retryCache = new LimitQueue(300);
    /**
     * Static, so it can be set before the singleton exists; an empty token skips the Mapbox step
     * entirely.
     */
    private static String mapboxToken = "";
    private boolean needsOffset = false;//计算距离是否需要做偏移
    private final Gson gson = new Gson();

    private static AddressHelp instance;

    /**
     * The first caller's context decides which preferences file is used; context arguments on
     * later calls are ignored.
     */
    public static AddressHelp getInstance(Context context) {
        if (instance == null) {
            instance = new AddressHelp(context.getApplicationContext());
        }
        return instance;
    }

    private AddressHelp(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("AddressHelp", Context.MODE_PRIVATE);
        // A corrupt stored value yields an empty list, and a null result is also guarded, so the
        // cache then simply starts empty.
        List<AddressCacheBean> list = loadCache();
        if (list != null && !list.isEmpty()) {
            addressCacheList.addAll(list);
            KLog.info("init mAddressCacheList = "+list.size());
        }
    }

    private List loadCache() {
        String strings = preferences.getString("SHARE_KEY_ADDRESS_LIST", "");
        try {
            List<AddressCacheBean> list =  gson.fromJson(strings, new TypeToken<List<AddressCacheBean>>() {
            }.getType());
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Serializes a copy, so the list lock is not held during JSON conversion; apply() writes the
     * preferences asynchronously.
     */
    private void saveCache() {
        String json = gson.toJson(getCacheList());
        preferences.edit().putString("SHARE_KEY_ADDRESS_LIST", json).apply();
    }

    public static void setMapboxToken(String accessToken) {
        mapboxToken = accessToken;
    }

    public String getAddress(Location location) {
        return lookupAddress(location, false);
    }

    /**
     * Geocodes only when no cached entry lies within NEARBY_DISTANCE of the point.
     */
    private String lookupAddress(Location location, boolean force) {
        String address = getCachedAddress(location);
        return TextUtils.isEmpty(address) ? geocodeAddress(location) : address;
    }


    /**
     * Scans newest-first, so the most recently added nearby entry wins; returns an empty string
     * when nothing matches.
     */
    public String getCachedAddress(Location location) {
        synchronized (addressCacheList) {
            for (AddressCacheBean cache : (List<AddressCacheBean>) addressCacheList) {
                Location cacheLocation = new Location("");
                cacheLocation.setLatitude(cache.latitude);
                cacheLocation.setLongitude(cache.longitude);
                if (isNearby(location, cacheLocation)) {
                    KLog.info("getCacheAddress", cache.address);
                    return cache.address;
                }
            }
        }
        return "";
    }

    /**
     * A copy lets callers and saveCache iterate without holding the lock.
     */
    public List getCacheList() {
        synchronized (addressCacheList) {
            return new LinkedList<>(addressCacheList);
        }
    }
    /**
     * Written by geocodeAddress whenever the first geocoder result carries a country code; empty
     * until that happens.
     */
    public String getCountryCode2() {
        return preferences.getString("COUNTRY_CODE", "");
    }


    /**
     * For example, points 7 m apart match and points 10 m apart do not, because the test is
     * strictly less than.
     */
    public boolean isNearby(Location location, Location cacheLocation) {
        float distance = location.distanceTo(cacheLocation);
        return distance < NEARBY_DISTANCE;
    }

    /**
     * Works on a copy, so the caller's Location is not modified; the converted coordinates come
     * back as latitude at index 0 and longitude at index 1.
     */
    public String getCachedAddressWithOffset(Location location) {
        Location location2 = new Location("");
        location2.setLatitude(location.getLatitude());
        location2.setLongitude(location.getLongitude());
        if (LocationConverter.offsetEnabled) {
            double[] coordinates = LocationConverter.gcjCoordinates(
                    location2.getLatitude(), location2.getLongitude());
            location2.setLatitude(coordinates[0]);
            location2.setLongitude(coordinates[1]);
        }
        return getCachedAddress(location2);
    }

    public String geocodeAddress(Location location) {
        String address = "";
        final AddressCacheBean addressCache = new AddressCacheBean();

        // set when the geocoded address lies too far from the location, so the result is not cached
        boolean offsetDetected = false;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            Location address_gl2 = new Location("");

            Location queryLocation = location;
            // Once needsOffset is set, the input is treated as GCJ and converted to WGS before it
            // is passed to the geocoder.
            if (LocationConverter.offsetEnabled && needsOffset) {
                queryLocation = LocationConverter.toWgsLocation(location.getLatitude(), location.getLongitude());
            }

            // Only one match is requested; an IOException from the platform geocoder lands in the
            // catch below and leaves address empty, which leads into the Mapbox branch.
            List<Address> addressList = geocoder.getFromLocation(queryLocation.getLatitude(), queryLocation.getLongitude(), 1);
            KLog.info("size=" + addressList.toString());
            if (!addressList.isEmpty()) {
                //更新国家地址
                String countryCode = addressList.get(0).getCountryCode();
                if (!TextUtils.isEmpty(countryCode)) {
                    preferences.edit().putString("COUNTRY_CODE", countryCode).apply();
                }

                address = AddressFormatter.INSTANCE.formatAddress(addressList.get(0));
                Address addr = addressList.get(0);
                // These geocoder coordinates feed the distance report; if the result is cached,
                // they are replaced below by the query's own coordinates.
                addressCache.latitude = addr.getLatitude();
                addressCache.longitude = addr.getLongitude();
                addressCache.address = address;

                address_gl2.setLatitude(addr.getLatitude());
                address_gl2.setLongitude(addr.getLongitude());

                // Converts the result back to GCJ, so it can be compared with the input in the
                // same system.
                if (LocationConverter.offsetEnabled && needsOffset) {
                    Location address_gl = LocationConverter.toGcjLocation(address_gl2.getLatitude(), address_gl2.getLongitude());
                    address_gl2 = address_gl;
                    addressCache.latitude = address_gl2.getLatitude();
                    addressCache.longitude = address_gl2.getLongitude();
                }

                // Example: offsetting is enabled and the result lies 800 m from the input.
                // needsOffset becomes true for later calls, and this address is returned but not
                // cached.
                if (LocationConverter.offsetEnabled && address_gl2.distanceTo(location) > 500) {
                    needsOffset = true;
                    offsetDetected = true;
                }

                KLog.info("g getDistance=" + queryLocation.distanceTo(location) + " addressDistance=" + address_gl2.distanceTo(location));

                // Reports how far the geocoded point lies from the input, labelled with the given
                // type.
                reportLocationType(location, addressCache, "type_google");
            } else {
                KLog.info("type_google isEmpty");
            }


        } catch (Exception e) {
            e.printStackTrace();
            KLog.error("exception:"+e.toString());
        }

        if (TextUtils.isEmpty(address)) {
            KLog.info("Mapbox token:", TextUtils.isEmpty(mapboxToken) ? "null" : "***");
            if (!TextUtils.isEmpty(mapboxToken) && NetUtils.isNetworkAvailable(context)) {
                // A query within 10 m of a recent failure returns the empty address at once and
                // caches nothing.
                for (AddressCacheBean errorCache : (LimitQueue<AddressCacheBean>) retryCache) {
                    Location location1 = new Location("");
                    location1.setLatitude(errorCache.latitude);
                    location1.setLongitude(errorCache.longitude);
                    if (isNearby(location1, location)) {
                        return address;
                    }
                }

                try {
                    Location mbLocation = LocationConverter.toWgsLocation(location.getLatitude(), location.getLongitude());
                    MapboxApi.ApiHolder.getApi();
                    String.valueOf(mbLocation.getLongitude());
                    String.valueOf(mbLocation.getLatitude());
                    // no API instance is available, so the lookup always ends in the catch block
                    throw null;
                } catch (Throwable t) {
                    KLog.info("Mapbox get Error:" + t.toString());
                    t.printStackTrace();
                } finally {
                    // Failures are recorded only while the network is up, so a lookup that failed
                    // offline does not block a later attempt at the same spot.
                    if (NetUtils.isNetworkAvailable(context)) {
                        AddressCacheBean errorCache = new AddressCacheBean();
                        errorCache.latitude = location.getLatitude();
                        errorCache.longitude = location.getLongitude();
                        errorCache.address = address;
                        retryCache.add(errorCache);
                    }
                }
            }
        }


        /**
         * cache
         */
        if (!TextUtils.isEmpty(address) && !offsetDetected) {

            // The entry is keyed by the caller's location, not the geocoder's, so a repeat query
            // at the same point hits the cache; for WithOffset callers this is the GCJ point.
            addressCache.latitude = location.getLatitude();
            addressCache.longitude = location.getLongitude();
            addressCache.address = address;
            synchronized (addressCacheList) {
                // Example: the 201st entry pushes the oldest one off the end, so the size stays at
                // 200.
                this.addressCacheList.add(0, addressCache);
                if (addressCacheList.size() > 200) {
                    addressCacheList.remove(addressCacheList.size() - 1);
                }
            }
            // Runs after the lock is released and rewrites the whole stored list.
            saveCache();

            KLog.info("addressCache=" + addressCache);


        } else {
            KLog.info("getLocationAddress is null");
        }
        return address;
    }


    /**
     * Same conversion as getCachedAddressWithOffset, but falls through to geocoding, and it is the
     * converted point that ends up cached.
     */
    public String getAddressWithOffset(Location location) {
        Location location2 = new Location("");
        location2.setLatitude(location.getLatitude());
        location2.setLongitude(location.getLongitude());
        if (LocationConverter.offsetEnabled) {
            double[] coordinates = LocationConverter.gcjCoordinates(
                    location2.getLatitude(), location2.getLongitude());
            location2.setLatitude(coordinates[0]);
            location2.setLongitude(coordinates[1]);
        }
        return lookupAddress(location2, false);
    }

    /**
     * A JSON error is logged and the analytics event is dropped.
     */
    private void reportLocationType(Location location, AddressCacheBean addressCache, String type) {
        try {
            Location location1 = new Location("");
            location1.setLatitude(addressCache.latitude);
            location1.setLongitude(addressCache.longitude);
            float geo_distance = location.distanceTo(location1);
            // Truncated to whole metres, so 12.9 m is reported as 12.
            int distance = (int) geo_distance;

            JSONObject eventObj = new JSONObject();
            eventObj.put("geo_distance", distance);
            eventObj.put("place_type", type);
            AnalyticsTracker.getInstance().trackEvent("LocationAddressType", eventObj);

            KLog.info("LocationAddressType " +  type+ " distance=" + distance+" address="+addressCache.address);

        } catch (JSONException e) {
            KLog.error(e.getLocalizedMessage());
        }
    }
}
