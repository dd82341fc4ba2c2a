/*
 * Builds Intents that open Flutter screens at a chosen initial route, passing data as JSON
 * appended to the route after "?params=". Each route is a numeric module id joined to a page path,
 * for example "2/cycleSingleStep". Most builders go through createFlutterIntent, which starts
 * ZGFlutterActivity on a new engine, while the picker and OTA builders target their own activity
 * classes. Both createWifiControlIntent overloads gather device data into a ControlInfo and hand
 * it to createControlIntent, which adds the stored background settings and device extras. A lazily
 * created EventBus is shared through getFlutterEventBus.
 */
package com.welrerio.wifi.flutter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.EngineGroupFlutterActivity;
import com.welrerio.wifi.flutter.ZGFlutterActivity;
import com.welrerio.wifi.flutter.ZGFlutterOtaActivity;
import com.welrerio.wifi.flutter.ZGFlutterPickerActivity;
import com.welrerio.wifi.flutter.bean.AppTheme;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.bean.ControlInfo;
import com.welrerio.wifi.flutter.bean.PickerParams;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;
import com.welrerio.wifi.flutter.bean.WifiControlParam;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FlutterUtil {
    public static final String REFRESH_DEVICES_KEY = "REFRESH_DEVICES";

    /**
     * Module ids become route prefixes by string concatenation, so 1 turns ROUTE_WIFI_CONTROL_PAGE
     * into "1/wifiControl".
     */
    private static int MODULE_ID_WIFI_CONTROL = 1; //控制页面
    private static int MODULE_ID_CONTROL_PAGES = 2;
    private static int MODULE_ID_FEEDBACK = 4;
    private static int MODULE_ID_BUSINESS = 5;

    public static final String ROUTE_WIFI_CONTROL_PAGE = MODULE_ID_WIFI_CONTROL + "/wifiControl";
    public static final String ROUTE_SINGLE_PICK = MODULE_ID_CONTROL_PAGES + "/cycleSingleStep";
    public static final String ROUTE_MULTI_PICK = MODULE_ID_CONTROL_PAGES + "/cycleMultiStep";
    public static final String ROUTE_PRESET_PICK = MODULE_ID_CONTROL_PAGES + "/cyclePresetStep";
    public static final String ROUTE_CUSTOM_PICK = MODULE_ID_CONTROL_PAGES + "/cycleCustomStep";
    public static final String ROUTE_PLANT_LIGHT_PICK = MODULE_ID_CONTROL_PAGES + "/plantLightPick";
    public static final String ROUTE_CLOUD_IMPORT_MUSIC_PICK = MODULE_ID_CONTROL_PAGES + "/CloudImportMusicPage";
    /**
     * Unlike the other routes, this one has no module prefix.
     */
    public static final String ROUTE_NEW_API_TEST = "newApiTest";
    public static final String ROUTE_MARKET_COUPON = MODULE_ID_BUSINESS + "/marketCoupon";
    public static final String ROUTE_MARKET_FREE = MODULE_ID_BUSINESS + "/marketFree";
    public static final String ROUTE_MARKET_INTRO = MODULE_ID_BUSINESS + "/marketIntroduction";
    public static final String ROUTE_MARKET_HELP = MODULE_ID_BUSINESS + "/marketHelp";
    public static final String ROUTE_ORDER_QUERY = MODULE_ID_BUSINESS + "/orderQuery";
    public static final String ROUTE_REMOTE_CONTROL = MODULE_ID_CONTROL_PAGES + "/remoteControlPage";
    public static final String ROUTE_FEEDBACK_HISTORY = MODULE_ID_FEEDBACK + "/feedbackHistory";
    public static final String ROUTE_REMOTE_OTA = MODULE_ID_CONTROL_PAGES + "/remoteOtaPage";

    /**
     * Request codes chosen by startFlutterPickerActivity and matched in the caller's
     * onActivityResult. Each picker route maps to one of them.
     */
    public static final int REQUEST_CODE_SINGLE = 1001;
    public static final int REQUEST_CODE_MULTI = 1002;
    public static final int REQUEST_CODE_PRESET = 1003;
    public static final int REQUEST_CODE_CUSTOM = 1004;
    public static final int REQUEST_CODE_PLANT_LIGHT = 1005;

    private static FlutterUtil _instance;

    /**
     * Held statically once getFlutterEventBus has created it.
     */
    private static EventBus flutterEventBus;

    /**
     * Serializes the ControlInfo together with AppTheme(0), the background image path and the
     * alpha into the route params. It then adds the title, device type, wiring type and MAC list
     * as plain extras for the hosting activity.
     */
    private static Intent createControlIntent(Context context, ControlInfo controlInfo, String title, int deviceType, int wiringType, ArrayList<String> macList){
        // background
        int alpha = AppSettings.getInstance().getInt("BACKGROUND_ALPHA", 255);
        String backgroundMd5 = AppSettings.getInstance().getString("BACKGROUND_MD5", "");
        String path = "";
        // An empty stored MD5 means no background, so path stays empty and no file lookup is made.
        // Alpha falls back to 255 when nothing is stored.
        if(!backgroundMd5.equals("")){
            path = AppSettings.getInstance().getFilePathByMd5(backgroundMd5);
        }
        String msg = JsonConverter.getInstance().toJson(new WifiControlParam(controlInfo,new AppTheme(0),path,alpha));

        // The JSON text is appended as is after "?params=" to form the initial route.
        Intent intent = createFlutterIntent(context, ROUTE_WIFI_CONTROL_PAGE+"?params="+msg);
        intent.putExtra("DEVICE_TITLE",title);
        intent.putExtra("DEVICE_TYPE",deviceType);
        intent.putExtra("WIRING_TYPE", wiringType);
        // The ArrayList goes in as a Serializable extra, with one MAC per controlled device.
        intent.putExtra("GROUP_DEVICE_MAC",macList);
        return intent;
    }
    /**
     * The feedback history route receives appKey and appSecure as a two-entry JSON map.
     */
    public static Intent createFeedbackIntent(Context context, String appKey, String appSecure){
        HashMap<String, Object> map = new HashMap<>();
        map.put("appKey", appKey);
        map.put("appSecure", appSecure);
        String msg = JsonConverter.getInstance().toJson(map);
        return createFlutterIntent(context, ROUTE_FEEDBACK_HISTORY+"?params="+msg);
    }

    /**
     * Each call builds an intent for a fresh Flutter engine that starts at initialRoute, hosted by
     * ZGFlutterActivity.
     */
    private static Intent createFlutterIntent(Context context, String initialRoute){
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterActivity.class)
                .initialRoute(initialRoute)
                .build(context);
    }

    /**
     * Returns the intent without starting it and targets ZGFlutterPickerActivity. With null
     * params, the route is used without a query.
     */
    public static Intent createFlutterPickerIntent(Context context, String initialRoute, @Nullable PickerParams params){
        String root = initialRoute;
        if(params != null){
            String paramString = JsonConverter.getInstance().toJson(params);
            root = root + "?params=" + paramString;
        }
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterPickerActivity.class)
                .initialRoute(root)
                .build(context);
    }

    public static Intent createFlutterPlantLightPickerIntent(Context context, PlantLightPickerParams params){
        return createFlutterPickerIntent(context, ROUTE_PLANT_LIGHT_PICK, params);
    }

    /**
     * The route travels only as the "initRoute" extra to EngineGroupFlutterActivity, not through
     * the engine intent builder.
     */
    private static Intent createGroupFlutterIntent(Context context, String initialRoute){
        Intent intent = new Intent(context, EngineGroupFlutterActivity.class);
        intent.putExtra("initRoute", initialRoute);
        return intent;
    }

    /**
     * The route comes from the caller, for example one of the ROUTE_MARKET_* constants. The map
     * adds the account name to the key pair.
     */
    public static Intent createMarketIntent(Context context, String route,String accountName, String appKey, String appSecure){
        HashMap<String, Object> map = new HashMap<>();
        map.put("AccountName", accountName);
        map.put("appKey", appKey);
        map.put("appSecure", appSecure);
        String msg = JsonConverter.getInstance().toJson(map);
        return createFlutterIntent(context, route+"?params="+msg);
    }

    public static Intent createRapidRefundIntent(Context context, String appKey, String appSecure){
        HashMap<String, Object> map = new HashMap<>();
        map.put("appKey", appKey);
        map.put("appSecure", appSecure);
        String msg = JsonConverter.getInstance().toJson(map);
        return createFlutterIntent(context, ROUTE_ORDER_QUERY+"?params="+msg);
    }

    /**
     * Builds the same single-device ControlInfo as createWifiControlIntent, then wraps it with a
     * localized title in a map for the remote-control route. It skips createControlIntent, so no
     * background settings or device extras are added.
     */
    public static Intent createRemoteControlIntent(Context context, BaseDeviceInfo baseDeviceInfo){
        // Preferred channels are BLE then TCP, with HTTP then MQTT as fallback, and the lists are
        // passed by enum name.
        List<String> preference = Arrays.asList(CommunicationChannels.BLE.name(), CommunicationChannels.TCP.name());
        List<String> fallback = Arrays.asList(CommunicationChannels.HTTP.name(), CommunicationChannels.MQTT.name());
        ControlMessages.DeviceAgreementBean deviceAgreementBean = DataTransformationToFlutter.transFormationFromBaseDevice(baseDeviceInfo);
        List<ControlMessages.DeviceAgreementBean> deviceList = Collections.singletonList(deviceAgreementBean);
        ControlInfo controlInfo= new ControlInfo(
                baseDeviceInfo.getMacAddress(),
                baseDeviceInfo.getName(),
                ControlInfo.ExeType.DEVICE.name(),
                false,
                deviceList,
                preference,
                fallback
        );
        HashMap<String, Object> map = new HashMap<>();
        map.put("title", context.getResources().getString(R.string.remote_control_settings));
        map.put("controlInfo", controlInfo);
        String param = JsonConverter.getInstance().toJson(map);
        return createFlutterIntent(context, ROUTE_REMOTE_CONTROL+"?params="+param);
    }

    /**
     * Both module infos and the update text go into one JSON map, and the intent opens
     * ZGFlutterOtaActivity on the remote OTA route.
     */
    public static Intent createRemoteOtaIntent(Context context, ModuleDetailInfo detailInfo, ModuleDetailInfo newDetailInfo, String updateContent) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("detailInfo", detailInfo);
        map.put("newDetailInfo", newDetailInfo);
        map.put("updateContent", updateContent);
        String param = JsonConverter.getInstance().toJson(map);
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterOtaActivity.class)
                .initialRoute(ROUTE_REMOTE_OTA+"?params="+param).build(context);
    }

    /**
     * Precondition: deviceInfoList has at least one entry, because its first device supplies the
     * device type and wiring type for the whole group.
     */
    public static Intent createWifiControlIntent(Context context,DeviceGroup deviceGroup,List<BaseDeviceInfo> deviceInfoList){
        List<String> preference = Arrays.asList(CommunicationChannels.BLE.name(), CommunicationChannels.TCP.name());
        List<String> fallback = Arrays.asList(CommunicationChannels.HTTP.name(), CommunicationChannels.MQTT.name());
        List<ControlMessages.DeviceAgreementBean> deviceList = new ArrayList<>();
        ArrayList<String> macList = new ArrayList<>();
        // Each device yields one Flutter-side bean and one MAC, kept in the same order.
        for (BaseDeviceInfo deviceInfo : deviceInfoList) {
            deviceList.add(DataTransformationToFlutter.transFormationFromBaseDevice(deviceInfo));
            macList.add(deviceInfo.getMacAddress());
        }
        // group all is active
        boolean isAll = deviceGroup.getDevices().size() == deviceList.size();
        ControlInfo controlInfo= new ControlInfo(
                deviceGroup.getUniId(),
                deviceGroup.getName(),
                ControlInfo.ExeType.GROUP.name(),
                isAll,
                deviceList,
                preference,
                fallback
        );
        return createControlIntent(context, controlInfo, deviceGroup.getName(), deviceInfoList.get(0).getDeviceType(), deviceInfoList.get(0).getWiringType(),macList);
    }

    /**
     * For a single device, the MAC serves as the id, the type is DEVICE and the all-active flag is
     * false. The MAC list holds just that one address.
     */
    public static Intent createWifiControlIntent(Context context, BaseDeviceInfo baseDeviceInfo){
        List<String> preference = Arrays.asList(CommunicationChannels.BLE.name(), CommunicationChannels.TCP.name());
        List<String> fallback = Arrays.asList(CommunicationChannels.HTTP.name(), CommunicationChannels.MQTT.name());
        ControlMessages.DeviceAgreementBean deviceAgreementBean = DataTransformationToFlutter.transFormationFromBaseDevice(baseDeviceInfo);
        List<ControlMessages.DeviceAgreementBean> deviceList = Collections.singletonList(deviceAgreementBean);
        ControlInfo controlInfo= new ControlInfo(
                baseDeviceInfo.getMacAddress(),
                baseDeviceInfo.getName(),
                ControlInfo.ExeType.DEVICE.name(),
                false,
                deviceList,
                preference,
                fallback
        );
        ArrayList<String> macList = new ArrayList<>();
        macList.add(baseDeviceInfo.getMacAddress());
        return createControlIntent(context, controlInfo, baseDeviceInfo.getName(),baseDeviceInfo.getDeviceType(), baseDeviceInfo.getWiringType(),macList);
    }

    /**
     * Creates the bus on first use. The second null check inside the lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static EventBus getFlutterEventBus() {
        if (flutterEventBus == null) {
            synchronized(FlutterUtil.class)
            {
                if(flutterEventBus == null)
                {
                    flutterEventBus = new EventBus();
                }
            }
        }
        return flutterEventBus;
    }

    public static void startFlutterPickerActivity(Activity activity, String initialRoute,  @Nullable PickerParams params) {
        int requestCode;
        // Routes are matched by exact string equality, so any route not listed, including one that
        // already carries a query, gets REQUEST_CODE_CUSTOM.
        if (initialRoute.equals(ROUTE_SINGLE_PICK)) {
            requestCode = FlutterUtil.REQUEST_CODE_SINGLE;
        } else if (initialRoute.equals(ROUTE_MULTI_PICK)) {
            requestCode = FlutterUtil.REQUEST_CODE_MULTI;
        } else if (initialRoute.equals(ROUTE_PRESET_PICK)) {
            requestCode = FlutterUtil.REQUEST_CODE_PRESET;
        } else if (initialRoute.equals(ROUTE_PLANT_LIGHT_PICK)) {
            requestCode = FlutterUtil.REQUEST_CODE_PLANT_LIGHT;
        }else {
            requestCode = FlutterUtil.REQUEST_CODE_CUSTOM;
        }
        // Params are handled as in createFlutterPickerIntent, but the intent comes from
        // createFlutterIntent and so opens ZGFlutterActivity.
        String root = initialRoute;
        if(params != null){
            root = root + "?params=" + JsonConverter.getInstance().toJson(params);
        }
        // The caller's onActivityResult receives the request code chosen above, as in
        // TestTimerActivity.
        activity.startActivityForResult(createFlutterIntent(activity, root), requestCode);
    }
}
