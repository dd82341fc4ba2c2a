/*
 * Bridges app prerequisites between Flutter and Android: it reports whether Bluetooth,
 * coarse-location permission and location services are available, asks the user to grant or enable
 * them, and forwards BLE worker control and device data to BleDataSource. Engine attach wires the
 * message handlers, the PermissionStateNotify channel and the Bluetooth adapter; activity attach
 * initialises the worker and registers a broadcast receiver and a lifecycle observer. State
 * changes are pushed back from the receiver and from onResume. Activity-based calls need an
 * attached activity, and isBluetoothEnable needs the adapter from engine attach.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.BleAppConfigMessages;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.ConfigMessageHandlers;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Objects;

public class FlutterBleAppConfigPlugin implements
        BleAppConfigMessages.ConfigPlugin, FlutterPlugin, ActivityAware, DefaultLifecycleObserver {

    /**
     * Each constant's name() is the permission string exchanged with Flutter; requestPermission
     * compares incoming strings against these names.
     */
    enum AppRunPermission {
        bluetooth,
        locationPermission,
        locationServer,
    }

    /**
     * Request code for the location settings screen; the result listener in requestPermission
     * completes only on this code.
     */
    private static final int REQUEST_CODE = 10;
    private static final int STATE_CMD_ID = 0x0C;

    /**
     * Outgoing channel to Flutter, made in onAttachedToEngine; the receiver and onResume
     * null-check it before pushing.
     */
    private BleAppConfigMessages.PermissionStateNotify permissionStateNotify;
    private ActivityPluginBinding activityPluginBinding;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Pushes location-provider and Bluetooth-adapter changes to Flutter while an activity is
     * attached; Flutter's replies are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }

            if (Objects.equals(intent.getAction(), LocationManager.PROVIDERS_CHANGED_ACTION)){
                if (permissionStateNotify != null){
                    permissionStateNotify.onPermissionStateChange(
                            createLocationServerPermission(),
                            v ->{}
                    );
                }
            } else if (Objects.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Adapter state constants are all nonzero, so 0 appears only when the extra is
                // missing, and such broadcasts are dropped.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                if (state == 0) {
                    return;
                }
                BleAppConfigMessages.AppDependenciesPermission bluetooth = new BleAppConfigMessages.AppDependenciesPermission();
                bluetooth.setPermission(AppRunPermission.bluetooth.name());
                // The state comes from isBluetoothEnable, not the broadcast value, so missing
                // permissions also pause the worker; isEnabled is true only in the on state, so a
                // turning-on broadcast pauses and the later on broadcast resumes.
                if (isBluetoothEnable()) {
                    BleDataSource.getInstance().getBleWorker().resumeWork();
                } else {
                    BleDataSource.getInstance().getBleWorker().pauseWork();
                }
                bluetooth.setIsGrant(isBluetoothEnable());
                if (permissionStateNotify != null) {
                    permissionStateNotify.onPermissionStateChange(bluetooth, v -> {
                    });
                }
            }

        }
    };

    /**
     * Location services count as on when either the GPS or the network provider is enabled; the
     * LocationManager is read through the attached activity.
     */
    private BleAppConfigMessages.AppDependenciesPermission createLocationServerPermission() {
        BleAppConfigMessages.AppDependenciesPermission locationServerPermission= new BleAppConfigMessages.AppDependenciesPermission();
        locationServerPermission.setPermission(AppRunPermission.locationServer.name());
        LocationManager locationManager = ((LocationManager)activityPluginBinding.getActivity().getSystemService(Context.LOCATION_SERVICE));
        locationServerPermission.setIsGrant(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        return locationServerPermission;
    }

    /**
     * On Android 12 and later the adapter is consulted only after all three Bluetooth permissions
     * pass: with scan and connect granted but advertise denied the result is false even when the
     * adapter is on. Below Android 12 only the adapter matters.
     */
    private boolean isBluetoothEnable() {
        boolean bleEnable = false;
        boolean perEnable = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
             boolean bluetoothScanPermission = ContextCompat.checkSelfPermission(activityPluginBinding.getActivity(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
             boolean bluetoothConnectPermission = ContextCompat.checkSelfPermission(activityPluginBinding.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
             boolean bluetoothAdvertisePermission = ContextCompat.checkSelfPermission(activityPluginBinding.getActivity(), Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
             perEnable = bluetoothScanPermission && bluetoothConnectPermission && bluetoothAdvertisePermission;
             if (perEnable) {
                 bleEnable = bluetoothAdapter.isEnabled();
             }
        } else {
            bleEnable = bluetoothAdapter.isEnabled();
        }

        return perEnable && bleEnable;
    }

    @Override
    public void getDependenciesPermissions(BleAppConfigMessages.Result<BleAppConfigMessages.AppDependenciesPermissionList> result) {
        BleAppConfigMessages.AppDependenciesPermission bluetooth = new BleAppConfigMessages.AppDependenciesPermission();
        bluetooth.setPermission(AppRunPermission.bluetooth.name());

        BleAppConfigMessages.AppDependenciesPermission locationPermission = new BleAppConfigMessages.AppDependenciesPermission();
        locationPermission.setPermission(AppRunPermission.locationPermission.name());

        bluetooth.setIsGrant(isBluetoothEnable());
        // Only coarse location is checked, for this process's pid and uid.
        locationPermission.setIsGrant(activityPluginBinding
                .getActivity().checkPermission(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED);
        // Each entry becomes a JSON string, in the order bluetooth, locationPermission,
        // locationServer. The source is a plain list with no scheduler, so subscribe runs
        // synchronously and the reply is sent before this method returns.
        Observable.fromIterable(
                Arrays.asList(
                        bluetooth,
                        locationPermission,
                        createLocationServerPermission()
                )
        )
                .map(v -> JsonConverter.getInstance().toJson(v))
                .toList()
                .subscribe(v ->{
                    BleAppConfigMessages.AppDependenciesPermissionList appDependenciesPermissionList = new BleAppConfigMessages.AppDependenciesPermissionList();
                    appDependenciesPermissionList.setJsons(v);
                    result.success(appDependenciesPermissionList);
                });
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activityPluginBinding = activityPluginBinding;
        // The worker is initialised before the receiver is registered, so broadcasts find it ready
        // for resumeWork or pauseWork.
        BleDataSource.getInstance().getBleWorker().initWorker(activityPluginBinding.getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver stays registered until a detach callback unregisters it; the cast below
        // needs the activity to be a LifecycleOwner, else it throws ClassCastException.
        activityPluginBinding.getActivity().registerReceiver(receiver,filter);
        ((LifecycleOwner)activityPluginBinding.getActivity()).getLifecycle().addObserver(this);
    }


    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        ConfigMessageHandlers.setUp(binding.getBinaryMessenger(),this);
        // The notify channel and adapter come from the engine binding and application context, so
        // they exist before any activity attaches.
        permissionStateNotify = new BleAppConfigMessages.PermissionStateNotify(binding.getBinaryMessenger());
        final BluetoothManager bluetoothManager =
                (BluetoothManager) binding.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public void onDetachedFromActivity() {
        ((LifecycleOwner) activityPluginBinding.getActivity()).getLifecycle().removeObserver(this);
        // Unlike the config-change detach, this tears down BleDataSource; the binding is cleared
        // last because the steps before it read its activity.
        BleDataSource.getInstance().destroy();
        activityPluginBinding.getActivity().unregisterReceiver(receiver);
        activityPluginBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only this activity's hooks are dropped; the BLE worker and its handlers stay, as
        // onReattachedToActivityForConfigChanges does not rebuild them.
        ((LifecycleOwner) activityPluginBinding.getActivity()).getLifecycle().removeObserver(this);
        activityPluginBinding.getActivity().unregisterReceiver(receiver);
        activityPluginBinding = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Repeats the full attach, including initWorker and receiver registration, balancing the
        // unregister done in onDetachedFromActivityForConfigChanges.
        onAttachedToActivity(binding);

    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestPermission(BleAppConfigMessages.AppDependenciesPermission permission, BleAppConfigMessages.Result<Void> result) {
        // bluetooth asks for permissions or enabling, locationServer opens location settings and
        // waits for its result, and any other name, including locationPermission, completes at
        // once without prompting.
        if (Objects.equals(permission.getPermission(), AppRunPermission.bluetooth.name())){
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                // Request code 9 identifies the Bluetooth runtime permission request
                activityPluginBinding.addRequestPermissionsResultListener(new PluginRegistry.RequestPermissionsResultListener() {
                    @Override
                    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Other request codes pass through; returning false lets other listeners
                        // see every result too.
                        if (requestCode == 9) {
                            boolean granted = true;
                            // An empty grantResults, as after a cancelled request, leaves granted
                            // true and leads to the enable prompt.
                            for (int grantResult : grantResults) {
                                granted = granted && (grantResult == PackageManager.PERMISSION_GRANTED);
                            }

                            Activity activity = activityPluginBinding.getActivity();

                            if (granted) {
                                final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                activity.startActivity(intent);
                            } else {
                                // When Android will not show a rationale for the connect
                                // permission, the app details settings screen is opened so the
                                // user can grant it there.
                                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                                    Uri uri = Uri.parse("package:" + activityPluginBinding.getActivity().getPackageName());
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                    activity = activityPluginBinding.getActivity();
                                    activity.startActivity(intent);
                                }
                            }
                            // Removal is posted to a later main-loop turn, after the binding
                            // finishes dispatching this callback; Flutter gets its reply whether
                            // or not permissions were granted.
                            HandlerCompat.createAsync(Looper.getMainLooper())
                                    .post(() -> activityPluginBinding.removeRequestPermissionsResultListener(this));
                            result.success(null);
                        }
                        return false;
                    }
                });
                activityPluginBinding.getActivity().requestPermissions(
                        new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        9);
                return;
            } else {
                // Below API 31 only the enable prompt is launched, and execution falls through to
                // reply at once without waiting for the user's choice.
                activityPluginBinding.getActivity().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        } else if (Objects.equals(permission.getPermission(), AppRunPermission.locationServer.name())){
            activityPluginBinding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Any result code counts, so the reply does not say whether location was
                    // turned on; the new state reaches Flutter through the providers-changed
                    // broadcast or a later getDependenciesPermissions call.
                    if (requestCode == REQUEST_CODE) {
                        HandlerCompat.createAsync(Looper.getMainLooper())
                                .post(() -> activityPluginBinding.removeActivityResultListener(this));
                        result.success(null);
                    }
                    return false;
                }
            });
            activityPluginBinding.getActivity().startActivityForResult(
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_CODE
            );
            return;
        }

        result.success(null);
    }

    @Override
    public void startHandler() {
        BleDataSource.getInstance().getBleWorker().startControlHandle();
    }

    @Override
    public void stopHandler(BleAppConfigMessages.StopHandlerParams params) {
        BleDataSource.getInstance().getBleWorker().stopControlHandle(params);
    }

    @Override
    public void syncDevicesAndGroups(BleAppConfigMessages.BleDevicesAndGroupsJson json, BleAppConfigMessages.Result<Void> result) {
        // The JSON is parsed before logging, and BleDataSource is refreshed before Flutter is told
        // the sync finished.
        FlutterAppData flutterAppData = JsonConverter.getInstance().fromJson(json.getJson(),FlutterAppData.class);
        Log.i("flutter", "syncDevicesAndGroups: "+json.getJson());
        BleDataSource.getInstance().refreshFlutterData(flutterAppData);
        result.success(null);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Re-reports Bluetooth on every resume, so a change made on a prompt or settings screen
        // opened by requestPermission reaches Flutter when the user returns; location state is not
        // re-sent here.
        BleAppConfigMessages.AppDependenciesPermission appDependenciesPermission =  new BleAppConfigMessages.AppDependenciesPermission();
        appDependenciesPermission.setPermission(AppRunPermission.bluetooth.name());
        appDependenciesPermission.setIsGrant(isBluetoothEnable());

        if (permissionStateNotify!=null){
            permissionStateNotify.onPermissionStateChange(
                    appDependenciesPermission, v->{
                    }
            );
        }
    }
}
