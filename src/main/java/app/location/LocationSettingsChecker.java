/*
 * Asks the Play services settings client whether device location settings meet a high-accuracy
 * request, and reports the answer through SettingsResultCallback. Success gives true with no
 * error. Failure first reports false with the exception, then logs by status code. Only when
 * resolution was asked for and the context is an Activity does it launch the system dialog to
 * change settings. checkSettings is the entry point that never asks for resolution.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.log.KLog;

public class LocationSettingsChecker
{
    /**
     * 创建位置请求对象
     */
    private LocationRequest createLocationRequest()
    {
        // Only the priority is set, so the check asks whether settings allow high-accuracy
        // location.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    /**
     * 检查设置是否符合条件
     */
    public void checkSettings(Context context, SettingsResultCallback callback)
    {
        {
            // Passes false, so a failed check is only reported and never opens a settings dialog.
            checkSettingsAndResolve(context, false, callback);
        }

    }

    /**
     * 检查设置并尝试自动修复（如果需要）
     */
    public void checkSettingsAndResolve(Context context, boolean shouldResolve, SettingsResultCallback callback)
    {

        //构建位置设置请求
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(createLocationRequest());
        LocationSettingsRequest locationSettingsRequest = builder.build();

        //获取位置设置客户端
        SettingsClient client = null;
        if (context instanceof Activity)
        {
            client = LocationServices.getSettingsClient((Activity) context);
        } else
        {
            client = LocationServices.getSettingsClient(context);
        }

        //注册回调监听器
        //1.检查设备位置设置是否符合位置请求配置。
        //2.如果设置不合格，提供对话框，用户可以点击来修改位置设置以满足其应用程序的请求。
        client.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {

                //在客户端设置满足要求
                KLog.verbose("Location_Help_Setting","onSuccess");
                // A null callback is allowed, and the check then only logs.
                if (callback != null)
                {
                    callback.onResult(true, null);
                }
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                // The callback learns of the failure before any resolution starts, so callers see
                // false even when a dialog then fixes the settings.
                if (callback != null)
                {
                    callback.onResult(false, e);
                }
                //在客户端设置无法满足要求，但可以调用startResolutionForResult（）修复

                int statusCode = ((ApiException) e).getStatusCode();
                // Codes other than the two below go only to the callback above and are otherwise
                // ignored.
                switch (statusCode)
                {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        KLog.error("Location_Help_SettingLocation settings are not satisfied." + " Attempting to upgrade " + "location settings ");

                        // Resolution needs an Activity to host the dialog and runs only when the
                        // caller asked for it.
                        if (shouldResolve && context instanceof Activity)
                        {
                            resolveSettingsException(e,(Activity) context);
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // No dialog can fix this case, so it is only logged.
                        String errorMessage = "Location settings are inadequate," + " " + "and cannot be fixed here. Fix in Settings.";
                        KLog.error("Location_Help_Setting","errorMessage:" + errorMessage);
                        break;
                }
            }
        });
    }

    public void resolveSettingsException(Exception e,Activity activity)
    {
        // Only resolvable failures can launch a dialog; others are ignored. The result returns to
        // the Activity with request code 0, and launch failures are logged rather than thrown.
        if (e instanceof ResolvableApiException)
        {
            try
            {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                resolvable.startResolutionForResult(activity, 0);
            } catch (IntentSender.SendIntentException sendEx)
            {
                KLog.error("Location_Help_Setting",sendEx.getLocalizedMessage());

            } catch (ClassCastException cast)
            {
                    KLog.error("Location_Help_Setting",cast.getLocalizedMessage());
            }
        }
    }

    public interface SettingsResultCallback
    {
        /**
         * success is true only when settings satisfy the request. error is null on success and
         * holds the failure's exception otherwise.
         */
        void onResult(boolean success, Exception error);
    }

}
