/*
 * Opens the system camera for a host activity once camera and write-storage permissions are
 * granted, and requests those permissions otherwise. The host forwards permission results to
 * handlePermissionResult and activity results to getCapturedUri. launchCamera creates an empty
 * MediaStore image entry as the camera's output target and keeps its Uri for that later result.
 */
package com.cydalin.geo.ui.account;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.KLog;

public class CameraCapture {

    private final AppCompatActivity activity;
    /**
     * Kept between launch and result in this instance only, so the activity result must reach the
     * same object that launched the camera.
     */
    private Uri photoUri;

    public   CameraCapture(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Targets the external image volume when storage is mounted and the internal one otherwise;
     * insert may return null, and a null Uri skips the launch.
     */
    private Uri createImageUri() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            return activity.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        }
    }

    private void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoUri = createImageUri();
            if (photoUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // getCapturedUri matches request code 16; errors such as a missing camera app are
                // caught and logged.
                activity.startActivityForResult(intent, 16);
            }
        } catch (Exception e) {
            KLog.error(e.getLocalizedMessage());
        }
    }

    /**
     * 如果拥有权限直接开启相机，否则申请拍照和存储权限
     * @return true，如果已拥有相机和存储权限，否则false
     */
    public boolean checkPermissionsAndCapture() {
        // If either permission is missing, both are requested under code 18, and the camera opens
        // later from handlePermissionResult.
        int camera = ContextCompat.checkSelfPermission(activity.getApplication(), Manifest.permission.CAMERA);
        int write = ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(camera == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED){
            launchCamera();
            return true;
        }
        else{
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},18);
            return false;
        }
    }

    /**
     * An empty array counts as all granted, which is why handlePermissionResult checks the length
     * first.
     */
    public boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 接收权限请求结果，如权限全部授予，视为申请权限成功，并打开系统相机
     * @param requestCode 权限请求码
     * @param permissions 权限列表
     * @param grantResults 结果列表
     * @return true, 如果成功获取权限且启动相机，否则false
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == 18 && grantResults.length > 0) {
            boolean allGranted = allGranted(grantResults);
            if (allGranted) {
                launchCamera();
                return true;
            }
        }
        return false;
    }

    /**
     * 返回拍摄图片的Uri
     */

    protected Uri getCapturedUri(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        // The data Intent is ignored because the camera wrote straight to the stored Uri; any
        // other code or result gives null.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            uri = photoUri;
        }
        return uri;
    }

}
