/*
 * Formats driving distance and speed, using miles for the GB and US country codes and kilometres
 * otherwise. Every formatter calls isImperialRegion, which prefers the AddressHelp country code
 * and falls back to the default locale.
 */
package com.cydalin.geo.ui.safety;

import android.content.Context;
import android.text.TextUtils;

import com.cydalin.geo.R;
import com.cydalin.geo.common.address.AddressHelp;

import java.util.Locale;

public abstract class DriveUnitUtils {
    public static String formatDistance(Context context, int meters) {
        // Example: 1500 m gives 1.5 km, or 0.932 miles shown as 0.9 in the imperial case.
        float m = meters / 1000f;
        String unit = context.getString(R.string.drive_unit_km);
        if (isImperialRegion(context)) {
            unit = context.getString(R.string.drive_unit_mile);
            m *= 0.6213712f;
        }
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.ENGLISH, "%.1f%s", m, unit);
    }

    public static String formatSpeed(Context context, float meterTimesSecond) {
        if (isImperialRegion(context)) {
            // Input is metres per second: 10 m/s gives 22.4 (mph) here or 36.0 (km/h) below.
            return String.format(Locale.ENGLISH, "%.1f", meterTimesSecond * 2.236936f);
        } else {
            return String.format(Locale.ENGLISH, "%.1f", meterTimesSecond * 3.6f);
        }
    }

    public static String getSpeedUnitUpper(Context context) {
        if (isImperialRegion(context)) {
            return context.getString(R.string.drive_info_speed_unit_mile).toUpperCase();
        } else {
            return context.getString(R.string.drive_info_speed_unit_km).toUpperCase();
        }
    }

    public static String getSpeedUnitLower(Context context) {
        if (isImperialRegion(context)) {
            return context.getString(R.string.drive_info_speed_unit_mile).toLowerCase();
        } else {
            return context.getString(R.string.drive_info_speed_unit_km).toLowerCase();
        }
    }

    public static boolean isImperialRegion(Context context) {
        String countryCode = AddressHelp.getInstance(context).getCountryCode2();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        // The comparison ignores case. An empty locale country also reaches this test and gives
        // false.
        if (countryCode.toLowerCase().equals("gb") || countryCode.toLowerCase().equals("us")) {
            return true;
        } else {
            return false;
        }
    }

}
