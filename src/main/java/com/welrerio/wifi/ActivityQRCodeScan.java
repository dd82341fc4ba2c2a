/*
 * Scans a QR code with the camera and, when the payload parses as JSON device info, stores it as a
 * new device and closes. The camera starts in onStart once the device has a camera and the
 * permission is held, or later from the permission result, and it stops in onStop. If the address
 * is already known, or six or more BLE MACs are stored, a dialog is shown instead of saving. A
 * code that cannot be handled resumes scanning.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.device.DeviceInfo2;

public class ActivityQRCodeScan extends ActivityOtherBase implements QRCodeView.Delegate {

    private static final String TAG = ActivityQRCodeScan.class.getName();

    /**
     * Tracks the flashlight state, because the view is switched with separate open and close
     * calls.
     */
    private boolean flashOn = false;
    private ZXingView zxingView;

    private boolean hasCamera(){
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    /**
     * Returns true without asking below API 23 (M itself excluded). Otherwise it requests
     * CAMERA with request code 1000 and returns false, and scanning then starts from
     * onRequestPermissionsResult.
     */
    private boolean checkCameraPermission(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        int permissionState = androidx.core.content.ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
        if(permissionState != PackageManager.PERMISSION_GRANTED){
            String[] permission = {Manifest.permission.CAMERA};
            requestPermissions( permission, 1000);
        }else{
            return true;
        }
        return false;
    }
    private void toggleFlash(View v){
        if(zxingView != null) {
            // The flash flips only when the scanner view exists. flashOn changes together with
            // each call, so the next tap reverses it.
            if (!flashOn) {
                zxingView.openFlashlight();
                flashOn = true;
            } else {
                zxingView.closeFlashlight();
                flashOn = false;
            }
        }
    }
    private void closeScanner(View v){
        ActivityQRCodeScan.this.finish();
    }
    /**
     * Resumes recognition on the already running camera after the device-exists dialog closes.
     */
    private void restartScanning(boolean isOk){
        zxingView.startSpot();
    }
    /**
     * The camera is opened before recognition starts, so spotting has a preview to read.
     */
    private void startScanning(){
        zxingView.startCamera();
        zxingView.startSpotAndShowRect();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scan);
        ImageView ivFlash = findViewById(R.id.iv_flash);
        Toolbar toolbar = findViewById(R.id.toolbar);

        zxingView = findViewById(R.id.zxingview);
        // This activity receives scan results and camera events through the delegate.
        zxingView.setDelegate(this);

        ivFlash.setOnClickListener(v -> toggleFlash(v));
        toolbar.setNavigationOnClickListener(v -> closeScanner(v));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This reads grantResults. If the permission was denied, it is logged and no new
        // request is issued.
        if(requestCode == 1000 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            startScanning();
        }else{
            Log.i(TAG," denied permission. ");
        }
    }

    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so scanning resumes after onStop has closed the camera. Without the
        // permission, it waits for the request result instead.
        if(hasCamera()){
            if(checkCameraPermission()){
                startScanning();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        zxingView.stopCamera();
    }
    @Override
    public void onScanQRCodeSuccess(String result) {
        // Any failure in this block, from bad JSON to a missing field, is caught and logged, and
        // recognition resumes.
        try {
            DeviceInfo2 deviceInfo2 = JsonConverter.getInstance().fromJson(result,DeviceInfo2.class);
            vibrateDevice();
            // Looks the device up by its scanned address. A match shows the device-exists dialog,
            // then resumes scanning when it closes, without saving.
            BaseDeviceInfo deviceInfo = DeviceManager.findDevice(deviceInfo2.getAddress(),App.getContext());
            if(deviceInfo != null){
                showDialogWithCallback("",
                        getString(R.string.device_exist),
                        new BooleanCallback() {
                            @Override
                            public void onResult(boolean isOk) {
                                restartScanning(isOk);
                            }
                        });
                return;
            }
            // check capacity
            if(DeviceManager.getBleDeviceMacs().size()>= 6){
                showTextDialog(getString(R.string.str_ble_device_limit),getString(R.string.str_ble_device_limit_note));
                return;
            }
            // The device type comes from the scanned flags. Name, address and status are copied,
            // extra info is cleared, and the state is set to 2 before the device is saved.
            deviceInfo = DeviceFactory.createDevice(deviceInfo2.getFlags(),null);
            deviceInfo.setMacAddress(deviceInfo2.getAddress());
            deviceInfo.setStatus(deviceInfo2.getStatus());
            deviceInfo.setName(deviceInfo2.getName());
            deviceInfo.setExtraInfo("");
            deviceInfo.getDeviceState().setState(2);
            DeviceManager.saveDevice(deviceInfo,this,true);

            // Finishing after the save ends the scan. The log line below still runs, since finish
            // does not stop this method.
            finish();
            Log.i(TAG," result " + result);
        }catch (Throwable e){
            Log.i(TAG,"qr code incorrectly.");
            zxingView.startSpot();
        }
    }
    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }
    @Override
    public void onScanQRCodeOpenCameraError() {

    }
}
