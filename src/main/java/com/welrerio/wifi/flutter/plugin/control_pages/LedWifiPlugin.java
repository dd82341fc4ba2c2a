/*
 * Serves calls from Flutter on the host side. It returns the user and client identity, and it
 * opens native pages or web pages chosen by an action string. Replies are AsyncResult values,
 * where code 0 means success and −1 means failure. Attaching to the engine registers this object
 * through FlutterState, which keeps the application context that getUserInfo needs. Attaching to
 * an activity stores the binding that navigation requires. Two actions wait for an activity result
 * before replying. The host listener receives timer clicks and results popped back to native.
 */
package com.welrerio.wifi.flutter.plugin.control_pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.plugin.ble_app.utils.NativeNavigationUtil;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.LedWifiAppApiSetup;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LedWifiPlugin implements FlutterPlugin, Messages.LedWifiAppApi, ActivityAware {

    /**
     * Holds the application context and messenger; it is null after the plugin detaches from the
     * engine.
     */
    private LedWifiPlugin.FlutterState flutterState;
    /**
     * When this is null, jumpPlatformPage replies −1 without navigating.
     */
    private ActivityPluginBinding activityBinding;

    /**
     * This host listener is optional, and every use checks it for null.
     */
    OnLedWifiPluginListener _listener;

    public void setListener(OnLedWifiPluginListener listener) {
        _listener = listener;
    }

    /**
     * Create an error-state with an associated error code/message.
     */
    private Messages.AsyncResult createErrorResult(int code, String failMsg) {
        Messages.AsyncResult asyncResult = new Messages.AsyncResult();
        asyncResult.setCode((long) code);
        asyncResult.setMessage(failMsg);
        return asyncResult;
    }

    private Messages.AsyncResult createSuccessResult() {
        return createSuccessResult("");
    }

    /**
     * Code 0 marks success; the message is left unset, and the content carries any payload.
     */
    private Messages.AsyncResult createSuccessResult(String resultContent) {
        Messages.AsyncResult asyncResult = new Messages.AsyncResult();
        asyncResult.setCode(0L);
        asyncResult.setContent(resultContent);
        return asyncResult;
    }


    @Override
    public Messages.UserInfo getUserInfo() {
        // A client id is built once from the device ids and stored under CLIENT_ID, so later calls
        // reuse it. Building it uses the application context for the content resolver.
        String userID = AppSettings.getInstance().getString("AccountUserID", "");
        String token = AppSettings.getInstance().getToken();
        String clientId = AppSettings.getInstance().getString("CLIENT_ID", "");

        if (TextUtils.isEmpty(clientId)) {
            if (Objects.equals("blev2", "blev2")) {
                String androidID = Settings.System.getString(flutterState.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String serialID = Build.SERIAL;
                // The client id is the two device ids joined with no separator.
                clientId = androidID + serialID;
                AppSettings.getInstance().putString("CLIENT_ID", clientId);
            }
        }


        // The app name and key are constants, not values read from settings.
        Messages.UserInfo lampArgumentType = new Messages.UserInfo();
        lampArgumentType.setUserId(userID);
        lampArgumentType.setCliendId(clientId);
        lampArgumentType.setToken(token);
        lampArgumentType.setAppName("Magic Home");

        lampArgumentType.setAppKey("YOUR_APP_KEY");
        return lampArgumentType;
    }


    @Override
    public void jumpPlatformPage(Messages.PlatformPageMessage page, Messages.Result<Messages.AsyncResult> flutterResult) {
        Messages.AsyncResult asyncResult = new Messages.AsyncResult();
        asyncResult.setCode(0L);
        // With no activity, the call replies −1 immediately because no page can be started.
        if (this.activityBinding == null) {
            asyncResult.setCode(-1L);
            flutterResult.success(asyncResult);
            return;
        }

        Map<String, Object> pageData = new HashMap<>();
        // The data is a JSON object whose entries are merged into pageData; null or empty data
        // leaves the map empty.
        if (!TextUtils.isEmpty(page.getData())) {
            Map<String, Object> map = JsonConverter.getInstance().fromJson(page.getData(), Map.class);
            pageData.putAll(map);
        }
        Intent intent = null;
        switch (page.getAction()) {
            // Opens this app's system settings page. The reply waits until the result with request
            // code 10096 returns, and it is code 0 whatever the result code is.
            case "page_set_permission": {
                Uri uri = Uri.parse("package:" + this.activityBinding.getActivity().getPackageName());
                intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                int request_code = 10096;
                this.activityBinding.getActivity().startActivityForResult(intent, request_code);

                this.activityBinding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                        boolean ret = false;
                        if (requestCode == request_code) {
                            Messages.AsyncResult _flutterResult = new Messages.AsyncResult();
                            _flutterResult.setCode(0L);
                            flutterResult.success(_flutterResult);
                            ret = true;
                            // The listener removes itself so a later result with the same code
                            // cannot reply a second time.
                            activityBinding.removeActivityResultListener(this);
                        }
                        return ret;
                    }
                });

            }
            // Returning skips the shared reply at the end, so the listener's reply is the only
            // one.
            return;
            // Opens a help web page in a browser and replies 0 at the end without waiting for the
            // page.
            case "page_24G_wireless_pairing_help": {
                String helpUrl = "http://faq.example:8089/wifi/24G_wireless_pairing?webType=Android&appFrom=YOUR_APP_KEY";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                this.activityBinding.getActivity().startActivity(intent);
            }
            break;
            // This action and the following ones build their intents through NativeNavigationUtil
            // from pageData, start them, and reply 0 at the end.
            case "page_app_about": {
                intent = NativeNavigationUtil.createAppAboutPageIntent(this.activityBinding.getActivity(), pageData);
                this.activityBinding.getActivity().startActivity(intent);
            }
            break;
            case "page_set_timer": {
                if (Objects.equals("blev2", "blev2")) {
                    intent = NativeNavigationUtil.createBleTimerPageIntent(this.activityBinding.getActivity(), pageData);
                    this.activityBinding.getActivity().startActivity(intent);
                } else {
                    if (_listener != null) {
                        _listener.onClickedTimer();
                    }
                }
            }
            break;
            case "page_ble_auto_connect_tips": {
                intent = NativeNavigationUtil.createBleAutoConnectTipFlutterActivityIntent(this.activityBinding.getActivity(), pageData);
                this.activityBinding.getActivity().startActivity(intent);
            }
            break;
            case "page_device_control": {
                intent = NativeNavigationUtil.createControlPage(this.activityBinding.getActivity(), pageData);
                this.activityBinding.getActivity().startActivity(intent);
            }
            break;
            case "page_ble_help": {
                intent = NativeNavigationUtil.createBleAppHelpPageIntent(this.activityBinding.getActivity(), pageData);
                this.activityBinding.getActivity().startActivity(intent);
            }
            break;
            case "page_only_local_control_help": {
                String helpUrl = "http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=YOUR_APP_KEY";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                this.activityBinding.getActivity().startActivity(intent);
            }
            break;
            case "page_symphony_setting": {
                // A request_code in the data selects the result-waiting path. It is parsed through
                // a double, so a value that arrives as 5.0 becomes request code 5.
                Object obj = pageData.get("request_code");
                intent = NativeNavigationUtil.createSymphonySettingPage(this.activityBinding.getActivity(), pageData);
                if (intent == null) {
                    // A null intent means the page cannot be built, so the call replies −1.
                    asyncResult.setCode(-1L);
                } else {
                    if (obj != null) {
                        double a = Double.parseDouble(obj.toString());
                        int code = (int) a;
                        this.activityBinding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
                            @Override
                            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                Log.i("TAG", "page_symphony_setting onActivityResult" + resultCode);
                                boolean ret = false;
                                // Results are ignored once the activity binding is gone, and the
                                // listener stays registered.
                                if (requestCode == code && activityBinding != null) {
                                    ret = true;
                                    activityBinding.removeActivityResultListener(this);
                                    // Result code 10086 maps to success, and any other code maps
                                    // to −1.
                                    if (resultCode == 10086) {
                                        flutterResult.success(createSuccessResult());
                                    } else {
                                        flutterResult.success(createErrorResult(-1, ""));
                                    }
                                }
                                return ret;
                            }
                        });
                        this.activityBinding.getActivity().startActivityForResult(intent, code);
                        // Returning leaves the reply to the listener above.
                        return;
                    } else {
                        // Without a request code, the page is started without waiting and the call
                        // replies 0 at the end.
                        this.activityBinding.getActivity().startActivity(intent);
                    }
                }
            }
            break;
            default:
                // An unknown action replies −1.
                asyncResult.setCode(-1L);
                break;
        }
        flutterResult.success(asyncResult);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The application context outlives the activity, so getUserInfo works without an activity
        // binding.
        flutterState = new LedWifiPlugin.FlutterState(binding.getApplicationContext(), binding.getBinaryMessenger());
        flutterState.startListening(this, binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Detaching unregisters the handler and drops the state; getUserInfo needs flutterState
        // and cannot run after this.
        flutterState.stopListening(binding.getBinaryMessenger());
        flutterState = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        // Navigation requests reply −1 until another activity attaches.
        this.activityBinding = null;
    }

    @Override
    public void popToNativeWithResult(Messages.ResultMessage resultMessage) {
        // The result content is dropped when no listener is set.
        if (_listener != null) {
            _listener.onPopToNativeWithResult(resultMessage.getContent());
        }
    }

    /**
     * Stores the state associated with the Flutter engine attachment, in order to be able to
     * de-register from it later.
     */
    class FlutterState {
        private Context context;
        private BinaryMessenger binaryMessenger;

        /**
         * Constructor taking all of the required resources.
         */
        public FlutterState(Context context, BinaryMessenger binaryMessenger) {
            this.context = context;
            this.binaryMessenger = binaryMessenger;
        }

        private void startListening(LedWifiPlugin plugin, BinaryMessenger messenger) {
            // Registers the plugin as the handler for Flutter's calls on this messenger.
            LedWifiAppApiSetup.setUpAppApi(messenger, plugin);
        }

        private void stopListening(BinaryMessenger messenger) {
            // Passing null removes the handler registered by startListening.
            LedWifiAppApiSetup.setUpAppApi(messenger, null);
        }
    }


    /**
     * The host implements this listener to receive the timer action and results popped back to
     * native.
     */
    public interface OnLedWifiPluginListener {
        void onClickedTimer();

        void onPopToNativeWithResult(String resultContent);
    }
}
