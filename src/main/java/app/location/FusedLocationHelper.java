/*
 * Coordinates Play services fused location with a fallback to the platform providers. A start
 * begins fused updates at once and runs a settings check; if that check fails while the helper is
 * still started, platform updates start as well. startLocation also runs a second check, which
 * delivers one cached fix from the fused or the platform source. stopLocation clears started first
 * and then stops whichever provider reports running. On API 24 and up, a GNSS status callback is
 * built whose satellite log is rate-limited.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

import app.log.KLog;

public class FusedLocationHelper extends LocationStateCallback
{

    public final String TAG = "Location_Help_Fused";
    private LocationSettingsChecker settingsChecker;
    private GoogleFusedProvider fusedProvider;
    private AndroidLocationHelper androidProvider;
    private LocationManager locationManager;
    private Context context;
    private boolean started = false;

    private Handler handler = new Handler(Looper.getMainLooper());
    private GnssStatus.Callback gnssCallback;
    /**
     * Together with lastSatelliteCount, this throttles the satellite log. The start values 0 and
     * -1 make the first status always log.
     */
    private long lastLogTime = 0;
    private int lastSatelliteCount = -1;

    public FusedLocationHelper(Context context, LocationReceiver receiver)
    {
        this.context = context;
        settingsChecker = new LocationSettingsChecker();
        this.fusedProvider = new GoogleFusedProvider(context, receiver);
        this.androidProvider = new AndroidLocationHelper(context, receiver);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 24)
        {
            gnssCallback = new GnssStatus.Callback()
            {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status)
                {
                    super.onSatelliteStatusChanged(status);

                    logSatelliteStatus(status);
                    KLog.verbose(FusedLocationHelper.this.TAG, "卫星状态 === " + status.getSatelliteCount());
                }

                @Override
                public void onStarted()
                {
                    super.onStarted();
                    KLog.debug(FusedLocationHelper.this.TAG, "卫星状态 === onStarted");
                }

                @Override
                public void onStopped()
                {
                    super.onStopped();
                    KLog.debug(FusedLocationHelper.this.TAG, "卫星状态 === onStopped");
                }
            };
        }
    }

    /**
     * 设置结果处理回调
     *
     * @param locationUsable
     * @param error
     */

    private void onSettingsResolved(boolean locationUsable, Exception error)
    {
        // Gives one-shot delivery: the fused last location when settings pass, otherwise the
        // platform's freshest cached fix. The error is not used.
        if (locationUsable)
        {
            fusedProvider.requestLastLocation();
        } else
        {
            androidProvider.deliverLastKnownLocation();
        }
    }

    // ==================== 原生 Provider 回调处理 ====================

    private void onAndroidSettingsResult(boolean locationUsable, Exception error)
    {
        // Platform updates start only when the settings check fails and updates were not stopped
        // meanwhile. On success, the fused updates already started carry on alone.
        if (!locationUsable && started)
        {
            androidProvider.startLocationUpdates();
        }
    }

    // 使用Android API获取卫星数据
    private void logSatelliteStatus(GnssStatus status)
    {
        StringBuilder builder = new StringBuilder();
        int satelliteCount = status.getSatelliteCount();
        int usedInFixCount = 0;
        int effectiveSatelliteCount = 0;

        // Counts satellites used in the fix and, separately, those with a positive
        // carrier-to-noise density. The latter are numbered in the log text.
        for (int i = 0; i < satelliteCount; i++)
        {
            if (status.usedInFix(i))
            {
                usedInFixCount++;
            }
            float cn0 = status.getCn0DbHz(i);
            if (cn0 > 0)
            {
                effectiveSatelliteCount++;
                builder.append(",  ").append(effectiveSatelliteCount).append("=").append(cn0);
            }
        }
        // Example: logged at t=0 with 7 effective satellites. At t=4000 with 7 the log is skipped,
        // at t=10001 with 7 it logs because more than 10000 ms passed, and at t=12000 with 8 it
        // logs because the count changed.
        long now = System.currentTimeMillis();
        // 频率控制：每10秒最多输出一次 或 卫星数量变化时输出
        if (now - lastLogTime > 10000 || effectiveSatelliteCount != lastSatelliteCount)
        {

            KLog.debug(FusedLocationHelper.this.TAG, "GnssStatus 有效卫星个数  =" + effectiveSatelliteCount + "   卫星个数=" + satelliteCount + " usedInFixCount=" + usedInFixCount);
            KLog.debug(FusedLocationHelper.this.TAG, "GnssStatus " + builder);
            lastLogTime = now;
            lastSatelliteCount = effectiveSatelliteCount;
        }

    }

    /**
     * 开始定位流程
     */
    public void startLocation()
    {
        // Delivers the last known location, then starts continuous updates (sets started).
        checkLocationSettings();
        startLocationUpdates();
    }

    /** Settings check that delivers one last known location; running updates are left alone. */
    public void checkLocationSettings()
    {
        // Uses the non-resolving check, so no settings dialog is shown.
        settingsChecker.checkSettings(this.context, this::onSettingsResolved);
    }

    public boolean isStarted()
    {
        return started;
    }

    public void setLocationRequest(LocationRequest request)
    {
        // Stored in the fused provider and applied only at its next start; updates already running
        // keep the old request.
        fusedProvider.setLocationRequest(request);
    }

    public void startLocationUpdates()
    {
        // Without fine or coarse permission nothing starts and started stays false, so a later
        // call can try again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        if (!started)
        {
            // Set before the asynchronous settings check, so onAndroidSettingsResult sees the
            // helper as running.
            started = true;
            fusedProvider.startLocationUpdates();
            // falls back to the native providers when location settings are not satisfied
            settingsChecker.checkSettings(this.context, this::onAndroidSettingsResult);
        }
    }

    public void stopLocation()
    {
        // Cleared first, so a settings result still in flight will not start platform updates
        // after this stop.
        started = false;
        if (fusedProvider.isStarted())
        {
            fusedProvider.stopLocationUpdates();
        }
        if (androidProvider.isStarted())
        {
            androidProvider.stopLocationUpdates();
        }
    }

}
