/*
 * Static helpers that call the app's backend over HTTP, plus one helper that sends commands over
 * MQTT. Most helpers build a JSON body, either with a Gson JsonObject or by serializing a model
 * through JsonConverter. They then call a ServerEndpoints method obtained from getApi, pass the
 * stream through the inherited call, and map it with ResponseUnwrapper so the caller receives the
 * payload type instead of BaseResponse. Three void helpers subscribe on their own and discard the
 * result; the rest return the Observable for the caller to subscribe. awaitResult, lock,
 * notifyWaiter and releaseWaiter turn one of these streams into a blocking result for
 * sendCommandBatchSync, while sendMqttCommand goes through MqttControlUseCase instead of HTTP.
 */
package com.welrerio.wifi.devicehttp;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welrerio.wifi.COMM.mqtt.MQTTLoginInfo;
import com.welrerio.wifi.COMM.mqtt.lifecycle.UseCaseRegistry;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttControlUseCase;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceResponse;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.WebService.Models.AlexaRequest;
import com.welrerio.wifi.WebService.Models.AlexaUrlResponse;
import com.welrerio.wifi.WebService.Models.BaseResponse;
import com.welrerio.wifi.WebService.Models.InsideIcon;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.Models.RegisterResponse;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOBindModuleItem;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOOTACheckCode;
import com.welrerio.wifi.WebService.Models.SOOrderInfo;
import com.welrerio.wifi.WebService.Models.SOPayProductInfo;
import com.welrerio.wifi.WebService.Models.SOPayRecord;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.WebService.Models.SOVipStatusInfo;
import com.welrerio.wifi.WebService.Models.SoAppUpdateDetail;
import com.welrerio.wifi.WebService.Models.SoAppUpdateInfo;
import com.welrerio.wifi.WebService.Models.SoShareDeviceDetail;
import com.welrerio.wifi.WebService.Models.SynchronizeGroupScene;
import com.welrerio.wifi.WebService.Models.WidgetResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.WebService.NewHttp.RequestBodies;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.ResponseUnwrapper;
import com.welrerio.wifi.WebService.NewHttp.ApiManager;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import common.utils.hex.HexUtil;
import welrerio.wifi.library.result.RequestResult;

/**
 * Every member is static, and lock is the only shared field, so all threads that use these helpers
 * share that one monitor.
 */
public class ServerApi extends ApiRequest {
    /**
     * Monitor that awaitResult waits on and notifyWaiter notifies. Because it is one object for
     * the whole class, any finished request wakes every waiting thread, which is why each waiter
     * rechecks its own flag in a loop.
     */
    private static final Object lock = new Object();

    /**
     * Posts {"os":os,"code":code} to the linkToAlexa endpoint and emits the Boolean from the
     * server.
     */
    public static Observable<Boolean> checkOsCode(String os, String code) {
        JsonObject data = new JsonObject();
        data.addProperty("os", os);
        data.addProperty("code", code);
        return call(getApi().linkToAlexa(RequestBodies.create(data.toString()))).map(new ResponseUnwrapper<>());
    }

    /**
     * Posts to the mqtt/info endpoint with no body and unwraps the login info.
     */
    public static Observable<MQTTLoginInfo> getMqttLoginInfo() {
        return call(ServerApi.getApi().getMqttInfo()).map(new ResponseUnwrapper<>());
    }

    public static Observable<List<SOSceneItem>> getSceneList() {
        return call(ServerApi.getApi().loadScenes()).map(new ResponseUnwrapper<>());
    }

    public static Observable<List<InsideIcon>> getSceneIcons() {
        // The unwrap runs inside call here, so call receives the already unwrapped stream;
        // getSceneList instead unwraps the stream that call returns, and several methods below
        // follow each of these two orders.
        return call(ServerApi.getApi().loadSceneIcons().map(new ResponseUnwrapper<>()));
    }

    /**
     * The whole update detail is serialized by JsonConverter, so its field names decide the JSON
     * keys.
     */
    public static Observable<SoAppUpdateInfo> checkAppVersion(SoAppUpdateDetail update) {
        return call(ServerApi.getApi().compareVersion(RequestBodies.create(JsonConverter.getInstance().toJson(update))).map(new ResponseUnwrapper<>()));
    }

    /**
     * Wakes every thread parked in awaitResult. It must take the same lock, because
     * Object.notifyAll throws IllegalMonitorStateException outside a synchronized block.
     */
    private static void notifyWaiter() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * The email goes under the key userID, and the target endpoint carries the https:true header.
     */
    public static Observable<LoginResponse> login(String email, String password, String clientID) {
        JsonObject body = new JsonObject();
        body.addProperty("userID", email);
        body.addProperty("password", password);
        body.addProperty("clientID", clientID);
        return call(ServerApi.getApi().login(RequestBodies.create(body.toString()))).map(new ResponseUnwrapper<>());
    }

    /**
     * isOpen is sent as a JSON boolean, e.g. {"groupUniID":"g1","manipulation":true}.
     */
    public static Observable<WidgetResponse> manipulateGroup(String uniId, boolean isOpen) {
        JsonObject data = new JsonObject();
        data.addProperty("groupUniID", uniId);
        data.addProperty("manipulation", isOpen);
        return call(ServerApi.getApi().manipulateGroup(RequestBodies.create(data.toString()))).map(new ResponseUnwrapper<>());
    }

    public static Observable<WidgetResponse> manipulateScene(String uniId) {
        JsonObject data = new JsonObject();
        data.addProperty("sceneUniID", uniId);
        return call(ServerApi.getApi().manipulateScene(RequestBodies.create(data.toString()))).map(new ResponseUnwrapper<>());
    }

    /**
     * zone is sent under serverCode, the same key that changeServer uses.
     */
    public static Observable<RegisterResponse> register(String email, String password, String zone) {
        JsonObject body = new JsonObject();
        body.addProperty("userID", email);
        body.addProperty("password", password);
        body.addProperty("serverCode", zone);
        return call(ServerApi.getApi().registerUser(RequestBodies.create(body.toString())))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * Both arguments become GET query parameters, macAddress and bindedUniID.
     */
    public static Observable<Boolean> removeBindedUser(String macAddress, String uniId) {
        return call(ServerApi.getApi().removeBindedUserItem(macAddress, uniId)).map(new ResponseUnwrapper<>());
    }

    public static Observable<Boolean> removeDevice(String macAddress) {
        return call(ServerApi.getApi().removeDevice(macAddress)).map(new ResponseUnwrapper<>());
    }

    /**
     * Subscribes immediately, so the request is sent when this method is called rather than when
     * someone subscribes. The Boolean result is dropped and errors are only printed.
     */
    public static void reportError(String uniId, String error) {
        JsonObject data = new JsonObject();
        data.addProperty("uniID", uniId);
        data.addProperty("errorMessage", error);

        call(getApi().reportError(RequestBodies.create(data.toString())))
                .map(new ResponseUnwrapper<>())
                .subscribe(b -> {}, Throwable::printStackTrace);
    }

    // Blocks the calling thread until the request delivers a value or an error.
    private static <T> BaseResponse<T> awaitResult(Observable<T> request) throws InterruptedException {
        // These defaults describe a failure with code 400 and a generic message. Because done is
        // set only in the two callbacks, which overwrite them, a returned response always carries
        // callback values.
        BaseResponse<T> baseResponse = new BaseResponse<>();
        baseResponse.data = null;
        baseResponse.code = 400;
        baseResponse.msg = "未知错误";
        // Completion flag written by the callback thread and read by the waiter inside the lock
        // loop; AtomicBoolean makes the write visible across threads.
        AtomicBoolean done = new AtomicBoolean(false);
        // The subscription is made before the lock is taken. If the request finishes synchronously
        // or very quickly, done is already true, the while check skips the wait, and the early
        // notify is not lost.
        request.subscribe(t -> {
            // Data, code and message are written before done is set, so a waiter that sees done
            // also sees a code of 0 and an empty message.
            baseResponse.data = t;
            baseResponse.code = 0;
            baseResponse.msg = "";
            done.set(true);
            ServerApi.notifyWaiter();
        }, new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                baseResponse.code = e.getErrorCode();
                baseResponse.msg = e.getMessage();
                done.set(true);
                // releaseWaiter only forwards to notifyWaiter, so the success path and the error
                // path wake the same monitor.
                ServerApi.releaseWaiter();
            }
        });
        // All sync callers share this single monitor, so each keeps waiting until its own request
        // has completed.
        synchronized (lock) {
            // The loop absorbs spurious wakeups and wakeups caused by another caller's request
            // finishing on the shared lock.
            while (!done.get()) {
                lock.wait();
            }
            return baseResponse;
        }
    }

    /**
     * Both passwords go to an endpoint marked https:true, under the keys oldPassword and
     * newPassword.
     */
    public static Observable<Boolean> updatePassword(String oldPw, String newPw) {
        JsonObject body = new JsonObject();
        body.addProperty("oldPassword", oldPw);
        body.addProperty("newPassword", newPw);
        return call(getApi().updatePassword(RequestBodies.create(body.toString())))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * A success is ignored and failures are only printed.
     */
    public static void resetSocket(String uniId) {
        // The uniID is sent as a GET query parameter to resetedSocketSuccess.
        call(getApi().resetSocketSuccess(uniId)).map(new ResponseUnwrapper<>()).subscribe(b -> {}, Throwable::printStackTrace);
    }

    /**
     * Builds the same body as saveScene, but takes the name from the argument instead of
     * scene.getSceneName(); both methods post to the same saveScene endpoint.
     */
    public static Observable<SOSceneItem> saveSceneWithName(SceneItem scene, String name) {
        JsonObject scenes = new JsonObject();
        scenes.addProperty("sceneUniId", scene.getUniId());
        scenes.addProperty("sceneName", name);
        scenes.addProperty("fileMd5", scene.getFileMd5());
        scenes.addProperty("fileFormat", scene.getFileFormat());

        return call(getApi().saveScene(RequestBodies.create(scenes.toString())))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * The detail item is serialized whole, so its own field names become the body keys.
     */
    public static Observable<SOSceneItem> saveSceneItems(SOSaveSceneDetailItem items) {
        String json = JsonConverter.getInstance().toJson(items);
        return call(getApi().saveSceneItems(RequestBodies.create(json))).map(new ResponseUnwrapper<>());
    }

    public static Observable<SOSceneItem> saveScene(SceneItem scene) {
        JsonObject scenes = new JsonObject();
        scenes.addProperty("sceneUniId", scene.getUniId());
        scenes.addProperty("sceneName", scene.getSceneName());
        scenes.addProperty("fileMd5", scene.getFileMd5());
        scenes.addProperty("fileFormat", scene.getFileFormat());

        return call(getApi().saveScene(RequestBodies.create(scenes.toString())))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * Wraps the list under one key, e.g. {"dataCommandItems":[{...},{...}]}, with each item
     * serialized by JsonConverter.
     */
    public static Observable<Boolean> sendCommandBatch(List<SODataCommandItem> items) {
        Map<String, Object> map = new HashMap<>();
        map.put("dataCommandItems", items);
        String json = JsonConverter.getInstance().toJson(map);
        return call(getApi().sendCommandBatch(RequestBodies.create(json)))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * Blocks the calling thread through awaitResult. If the request's callbacks had to run on this
     * same thread, the wait would never end.
     */
    public static RequestResult<String> sendCommandBatchSync(List<SODataCommandItem> items) {
        RequestResult<String> result = new RequestResult<>();
        // An empty list returns the fresh result without sending a request, and this method sets
        // neither data nor error on it. A null list throws NullPointerException on size().
        if (items.size() <= 0) return result;
        try {
            BaseResponse<Boolean> response = awaitResult(sendCommandBatch(items));
            // The Boolean in response.data is not read, so any response that passes isSuccess is
            // reported as the string "true".
            if (response.isSuccess()) {
                result.setData("true");
            } else {
                // On failure the result takes the code and message that the error callback copied
                // from the RequestErrorException.
                result.setError(response.code, response.msg);
            }
        } catch (InterruptedException e) {
            // After an interruption the stack trace is printed and the result is returned with
            // neither data nor error set here.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The bytes are sent as a hex string built by HexUtil, and length is sent as responseCount.
     */
    public static Observable<String> sendHexRequest(String macAddress, byte[] hex, int length) {
        JsonObject body = new JsonObject();
        body.addProperty("macAddress", macAddress);
        body.addProperty("hexData", HexUtil.bytesToHex(hex));
        body.addProperty("responseCount", length);
        return call(getApi().sendRequestCommand(RequestBodies.create(body.toString())))
                .map(new ResponseUnwrapper<>());
    }

    public static Observable<String> sendMqttCommand(String mac, byte[] cmd, int length) {
        // Nothing is sent until someone subscribes, and each subscription sends its own command
        // through the registered MqttControlUseCase.
        return Observable.create(emitter -> {
            MqttCommand cmdObject = new MqttCommand(mac, HexUtil.bytesToHex(cmd));
            UseCaseRegistry.getInstance()
                    .get(MqttControlUseCase.class)
                    .sendCommands(Collections.singletonList(cmdObject), new MqttControlUseCase.ResponseCallback() {
                // Holds the most recently accepted response. A later match overwrites an earlier
                // one, so only the last match is emitted.
                byte[] lastResponse = null;

                // Accepts only responses from the addressed device with the expected length.
                @Override
                public boolean filter(MqttDeviceResponse response) {
                    // Example: with length 4, a reply whose MAC differs from mac only in letter
                    // case and whose hex decodes to 4 bytes is accepted; a 3-byte reply is
                    // rejected and leaves lastResponse as it was.
                    byte[] resp = HexUtil.hexToBytes(response.getHex());
                    boolean accepted = Objects.equals(
                            response.getDeviceMac().toUpperCase(),
                            mac.toUpperCase())
                            && resp.length == length;
                    if (accepted) lastResponse = resp;
                    return accepted;
                }

                @Override
                public void onReceiveFinish() {
                    // If no response matched, the stream completes with no value, so subscribers
                    // must handle an empty result. The isDisposed check skips emitting to a
                    // subscriber that has already gone.
                    if (lastResponse != null && !emitter.isDisposed()) {
                        emitter.onNext(HexUtil.bytesToHex(lastResponse));
                    }
                    emitter.onComplete();
                }

                @Override
                public void onTimeOut() {
                    // A timeout ends the stream with a TimeoutException carrying an empty message,
                    // instead of completing it.
                    emitter.onError(new TimeoutException(""));
                }
            });
        });
    }

    /**
     * Package-visible entry to notifyWaiter, called by the error callback inside awaitResult.
     */
    static void releaseWaiter() {
        notifyWaiter();
    }

    /**
     * The share detail is serialized whole by JsonConverter and unwrapped before call.
     */
    public static Observable<Boolean> shareDevice(SoShareDeviceDetail detail) {
        return call(getApi().shareDevice(RequestBodies.create(JsonConverter.getInstance().toJson(detail)))
                .map(new ResponseUnwrapper<>()));
    }

    public static Observable<SOGroupInfo> addGroup(SOAddGroup group) {
        String toJson = JsonConverter.getInstance().toJson(group);
        return call(ServerApi.getApi().addUserGroup(RequestBodies.create(toJson)))
                .map(new ResponseUnwrapper<>());
    }

    public static Observable<Boolean> unlinkAlexa() {
        return call(ServerApi.getApi().unlinkAlexa()).map(new ResponseUnwrapper<>());
    }

    /**
     * Sends a SynchronizeGroupScene and emits the SynchronizeGroupScene that the server returns.
     */
    public static Observable<SynchronizeGroupScene> batchSyncGroupScene(SynchronizeGroupScene synchronizeGroupScene) {
        return call(ServerApi.getApi().batchSyncGroupScene(RequestBodies.create(JsonConverter.getInstance().toJson(synchronizeGroupScene))))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * Wraps the single name in a one-element list under devices, giving {"devices":[{...}]}.
     */
    public static Observable<Boolean> postDeviceName(SODeviceNameInfo name) {
        List<SODeviceNameInfo> names = new ArrayList<>();
        names.add(name);
        Map<String, Object> map = new HashMap<>();
        map.put("devices", names);
        String json = JsonConverter.getInstance().toJson(map);
        return call(getApi().updateDeviceName(RequestBodies.create(json))).map(new ResponseUnwrapper<>());
    }

    public static Observable<Boolean> bindModule(SOModuleItem module, String securityID, String bindOpt) {
        boolean isAES = false;
        SOBindModuleItem bindModuleItem = new SOBindModuleItem();
        // The friendly name sent to the server is copied from module.deviceName.
        String deviceName = module.deviceName;
        bindModuleItem.moduleFriendlyName = deviceName;
        bindModuleItem.module = module;
        bindModuleItem.opType = bindOpt;
        // TextUtils.isEmpty treats both null and "" as empty. A non-empty securityID is the only
        // case that sets securityID on the body and selects the AES endpoint; otherwise the plain
        // bindToMeWithModel endpoint, marked https:true, is used.
        if (!TextUtils.isEmpty(securityID)) {
            isAES = true;
            bindModuleItem.securityID = securityID;
        }
        // The same body serves both endpoints; only the path differs.
        RequestBody body = RequestBodies.create(JsonConverter.getInstance().toJson(bindModuleItem));
        return isAES ? call(getApi().bindToMeWithModelAes(body)).map(new ResponseUnwrapper<>())
                : call(getApi().bindToMeWithModel(body)).map(new ResponseUnwrapper<>());
    }

    /**
     * Posts to updateGroupAndDevices, so the change made depends on what deleteRequest carries.
     */
    public static Observable<SOGroupInfo> deleteGroup(SOGroupAddDelete deleteRequest) {
        String json = JsonConverter.getInstance().toJson(deleteRequest);
        return call(getApi().updateGroupAndDevices(RequestBodies.create(json))).map(new ResponseUnwrapper<>());
    }

    public static Observable<AlexaUrlResponse> bindToAlexa(AlexaRequest r) {
        String json = JsonConverter.getInstance().toJson(r);
        return call(getApi().bindToAlexa(RequestBodies.create(json)).map(new ResponseUnwrapper<>()));
    }

    public static void upgradeSuccess(String uniId) {
        // Like resetSocket, this subscribes at once, ignores a success and only prints failures.
        call(getApi().upgradeSuccess(uniId)).map(new ResponseUnwrapper<>()).subscribe(b->{}, Throwable::printStackTrace);
    }

    public static Observable<Boolean> cancelUser(String userId) {
        JsonObject body = new JsonObject();
        body.addProperty("authCode", userId);
        return call(getApi().cancelUser(RequestBodies.create(body.toString())))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * The arguments map to the keys payId, orderId, payCarrierType and receiptData, in that order.
     */
    public static Observable<Boolean> verifyPayment(String customPayId, String tranOrderId,
                                                    String carrierType, String receipt) {
        JsonObject body = new JsonObject();
        body.addProperty("payId", customPayId);
        body.addProperty("orderId", tranOrderId);
        body.addProperty("payCarrierType", carrierType);
        body.addProperty("receiptData", receipt);
        return call(getApi().verifyPaymentCredentials(RequestBodies.create(body.toString()))
                .map(new ResponseUnwrapper<>()));
    }

    public static Observable<Boolean> changeServer(String serverCode) {
        JsonObject body = new JsonObject();
        body.addProperty("serverCode", serverCode);
        return call(getApi().changeServer(RequestBodies.create(body.toString()))).map(new ResponseUnwrapper<>());
    }

    /**
     * The module detail is serialized whole and posted to checkNewVer.
     */
    public static Observable<SOUpdateInfo> checkNewVersion(ModuleDetailInfo module) {
        String toJson = JsonConverter.getInstance().toJson(module);
        return call(getApi().checkNewVersion(RequestBodies.create(toJson)))
                .map(new ResponseUnwrapper<>());
    }

    public static Observable<SOVipStatusInfo> checkQualifications(String memberId) {
        JsonObject body = new JsonObject();
        body.addProperty("memberType", memberId);
        // The stream is unwrapped before call wraps it, in the same order as getSceneIcons.
        Observable<BaseResponse<SOVipStatusInfo>> api = getApi()
                .checkQualifications(RequestBodies.create(body.toString()));
        return call(api.map(new ResponseUnwrapper<>()));
    }

    public static Observable<Boolean> closeRemoteController(String macAddress) {
        return call(getApi().closeRemoteController(macAddress)).map(new ResponseUnwrapper<>());
    }

    /**
     * The arguments become productId, uid, clientId and number, and nameNo is sent as a JSON
     * number.
     */
    public static Observable<SOOrderInfo> createOrder(String productCode, String ak4User,
                                                      String deviceId, int nameNo) {
        JsonObject body = new JsonObject();
        body.addProperty("productId", productCode);
        body.addProperty("uid", ak4User);
        body.addProperty("clientId", deviceId);
        body.addProperty("number", nameNo);
        return call(getApi().createOrder(RequestBodies.create(body.toString()))
                .map(new ResponseUnwrapper<>()));
    }

    /**
     * The scene id is sent as the sceneUniId query parameter, and the payload is a String.
     */
    public static Observable<String> deleteScene(String id) {
        return call(getApi().deleteScene(id)).map(new ResponseUnwrapper<>());
    }

    public static Observable<Boolean> deleteUserGroup(String uniId) {
        return call(getApi().deleteUserGroup(uniId)).map(new ResponseUnwrapper<>());
    }

    /**
     * The email goes under userID to an endpoint marked https:true.
     */
    public static Observable<Boolean> forgetPassword(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("userID", email);
        return call(getApi().forgetPassword(RequestBodies.create(body.toString())))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * Serializes the module and reparses it with org.json so two fields can be added. appSys is
     * fixed to Android, and appVer is the platform API level as a string, e.g. SDK_INT 33 becomes
     * "33".
     */
    public static Observable<SOOTACheckCode> genCheckCode(ModuleDetailInfo module) {
        String json = JsonConverter.getInstance().toJson(module);
        JSONObject object;
        try {
            object = new JSONObject(json);
            object.put("appSys", "Android");
            object.put("appVer", Build.VERSION.SDK_INT + "");
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null instead of an Observable when the JSON cannot be parsed or extended, so
            // callers must check for null before subscribing.
            return null;
        }
        return call(getApi().genCheckCode(RequestBodies.create(object.toString())))
                .map(new ResponseUnwrapper<>());
    }

    /**
     * Posts with no body to an endpoint marked https:true and emits a String.
     */
    public static Observable<String> bindToGoogle() {
        return call(ServerApi.getApi().bindToGoogle()).map(new ResponseUnwrapper<>());
    }

    public static Observable<List<SOUserAccount>> getBindedUserList(String macAddress) {
        // The MAC address is sent as a query parameter, and the stream is unwrapped before call.
        Observable<BaseResponse<List<SOUserAccount>>> api = getApi()
                .getBindedUserListByMacAddress(macAddress);
        return call(api.map(new ResponseUnwrapper<>()));
    }

    public static Observable<List<SOModuleItem>> getBindDevicesAndState() {
        return call(getApi().getBindDevicesAndState().map(new ResponseUnwrapper<>()));
    }

    public static Observable<List<Nation>> loadNations() {
        // A GET with no parameters; here the unwrap runs after call.
        Observable<BaseResponse<List<Nation>>> api = getApi().loadNations();
        return call(api).map(new ResponseUnwrapper<>());
    }

    /**
     * The uid is posted in a JSON body to order/list.
     */
    public static Observable<List<SOPayRecord>> getPayRecords(String uid) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", uid);
        return call(getApi().getOrderList(RequestBodies.create(body.toString()))
                .map(new ResponseUnwrapper<>()));
    }

    public static Observable<List<SOPayProductInfo>> getProductList() {
        // The carrier type query is fixed to a single constant, so only that carrier's products
        // are requested.
        Observable<BaseResponse<List<SOPayProductInfo>>> request = getApi().getProductList("GOOGLE_PAY");
        return call(request.map(new ResponseUnwrapper<>()));
    }

    /**
     * Fetches the ServerEndpoints service from the ApiManager singleton each time it is called;
     * every HTTP helper in this class goes through it.
     */
    private static ServerEndpoints getApi() {
        return ApiManager.getInstance().getService(ServerEndpoints.class);
    }

    public static Observable<SOModuleItem> getOneDeviceAndState(String mac, String deviceId) {
        return call(getApi().getOneDeviceAndState(mac, deviceId)).map(new ResponseUnwrapper<>());
    }

    public static Observable<List<SOGroupInfo>> getUserGroupList() {
        return call(getApi().getUserGroupList()).map(new ResponseUnwrapper<>());
    }

    public static Observable<Boolean> verifyUserCode(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("userId", code);
        return call(getApi().verifyUserCode(RequestBodies.create(body.toString()))).map(new ResponseUnwrapper<>());
    }

    /**
     * Retrofit interface: each path is resolved against the base URL of the Retrofit instance that
     * creates it, and each response is parsed into a BaseResponse around the payload type. Most
     * paths end in the same trailing segment, but application/order, change/server,
     * checkQualifications, product/list, order/list and consumption/pay/credentials do not.
     */
    public interface ServerEndpoints {
        @GET("getMyBindDevicesAndState/PIXIE01")
        Observable<BaseResponse<List<SOModuleItem>>> getBindDevicesAndState();

        @Headers("https:true")
        @POST("user/verifyCode/PIXIE01")
        Observable<BaseResponse<Boolean>> verifyUserCode(@Body RequestBody body);

        @POST("bindToAlexa/PIXIE01")
        Observable<BaseResponse<AlexaUrlResponse>> bindToAlexa(@Body RequestBody body);

        /**
         * On GET endpoints the arguments become URL-encoded query parameters, e.g.
         * ?macAddress=...&bindedUniID=... here.
         */
        @GET("removeBindedUserItem/PIXIE01")
        Observable<BaseResponse<Boolean>> removeBindedUserItem(@Query("macAddress") String macAddress,
                                                               @Query("bindedUniID") String bindedUniID);

        @GET("getOneDeviceAndState/PIXIE01")
        Observable<BaseResponse<SOModuleItem>> getOneDeviceAndState(@Query("fromApp") String fromApp,
                                                                    @Query("macAddress") String macAddress);

        @POST("shareDevice/PIXIE01")
        Observable<BaseResponse<Boolean>> shareDevice(@Body RequestBody body);

        @POST("sendCommandBatch/PIXIE01")
        Observable<BaseResponse<Boolean>> sendCommandBatch(@Body RequestBody body);

        @GET("deleteScene/PIXIE01")
        Observable<BaseResponse<String>> deleteScene(@Query("sceneUniId") String id);

        @GET("loadSceneIcon/PIXIE01")
        Observable<BaseResponse<List<InsideIcon>>> loadSceneIcons();

        @Headers("https:true")
        @POST("bindToGoogle/PIXIE01")
        Observable<BaseResponse<String>> bindToGoogle();

        @POST("manipulationGroup/PIXIE01")
        Observable<BaseResponse<WidgetResponse>> manipulateGroup(@Body RequestBody body);

        @POST("bindToMeWithModelAES/PIXIE01")
        Observable<BaseResponse<Boolean>> bindToMeWithModelAes(@Body RequestBody body);

        @GET("upgradeSuccess/PIXIE01")
        Observable<BaseResponse<Boolean>> upgradeSuccess(@Query("uniID") String uniId);

        @GET("getBindedUserListByMacAddress/PIXIE01")
        Observable<BaseResponse<List<SOUserAccount>>> getBindedUserListByMacAddress(@Query("macAddress") String macAddress);

        @POST("linkToAlexa/PIXIE01")
        Observable<BaseResponse<Boolean>> linkToAlexa(@Body RequestBody body);

        /**
         * One of the paths without the shared trailing segment, like the other payment and account
         * endpoints below.
         */
        @POST("application/order")
        Observable<BaseResponse<SOOrderInfo>> createOrder(@Body RequestBody body);

        @POST("versionComparison/PIXIE01")
        Observable<BaseResponse<SoAppUpdateInfo>> compareVersion(@Body RequestBody body);

        @POST("updateGroupAndDevices/PIXIE01")
        Observable<BaseResponse<SOGroupInfo>> updateGroupAndDevices(@Body RequestBody body);

        @Headers("https:true")
        @POST("bindToMeWithModel/PIXIE01")
        Observable<BaseResponse<Boolean>> bindToMeWithModel(@Body RequestBody body);

        @POST("change/server")
        Observable<BaseResponse<Boolean>> changeServer(@Body RequestBody body);

        @GET("loadNation/PIXIE01")
        Observable<BaseResponse<List<Nation>>> loadNations();

        @POST("genCheckCode/PIXIE01")
        Observable<BaseResponse<SOOTACheckCode>> genCheckCode(@Body RequestBody body);

        @GET("closeRemoteController/PIXIE01")
        Observable<BaseResponse<Boolean>> closeRemoteController(@Query("macAddress") String macAddress);

        @POST("checkNewVer/PIXIE01")
        Observable<BaseResponse<SOUpdateInfo>> checkNewVersion(@Body RequestBody body);

        @Headers("https:true")
        @POST("user/cancel/PIXIE01")
        Observable<BaseResponse<Boolean>> cancelUser(@Body RequestBody body);

        @POST("postUpdateDeviceName/PIXIE01")
        Observable<BaseResponse<Boolean>> updateDeviceName(@Body RequestBody body);

        @POST("checkQualifications")
        Observable<BaseResponse<SOVipStatusInfo>> checkQualifications(@Body RequestBody body);

        @GET("removeDevice/PIXIE01")
        Observable<BaseResponse<Boolean>> removeDevice(@Query("macAddress") String macAddress);

        /**
         * carrierType is the only filter sent, always the constant passed in by getProductList.
         */
        @GET("product/list")
        Observable<BaseResponse<List<SOPayProductInfo>>> getProductList(@Query("carrierType") String carrierType);

        @POST("order/list")
        Observable<BaseResponse<List<SOPayRecord>>> getOrderList(@Body RequestBody body);

        @POST("batchGroupScene/PIXIE01")
        Observable<BaseResponse<SynchronizeGroupScene>> batchSyncGroupScene(@Body RequestBody body);

        /**
         * Like bindToGoogle, this POST has no body parameter, so Retrofit sends an empty body.
         */
        @POST("mqtt/info/PIXIE01")
        Observable<BaseResponse<MQTTLoginInfo>> getMqttInfo();

        @POST("manipulationScene/PIXIE01")
        Observable<BaseResponse<WidgetResponse>> manipulateScene(@Body RequestBody body);

        @Headers("https:true")
        @POST("forgetPassword/PIXIE01")
        Observable<BaseResponse<Boolean>> forgetPassword(@Body RequestBody body);

        @POST("sendRequestCommand/PIXIE01")
        Observable<BaseResponse<String>> sendRequestCommand(@Body RequestBody body);

        @POST("reportError/PIXIE01")
        Observable<BaseResponse<Boolean>> reportError(@Body RequestBody body);

        @POST("saveScene/PIXIE01")
        Observable<BaseResponse<SOSceneItem>> saveScene(@Body RequestBody body);

        @Headers("https:true")
        @POST("registerUser/PIXIE01")
        Observable<BaseResponse<RegisterResponse>> registerUser(@Body RequestBody body);

        @POST("saveSceneItems/PIXIE01")
        Observable<BaseResponse<SOSceneItem>> saveSceneItems(@Body RequestBody body);

        @Headers("https:true")
        @POST("updatePassword/PIXIE01")
        Observable<BaseResponse<Boolean>> updatePassword(@Body RequestBody body);

        @POST("addUserGroup/PIXIE01")
        Observable<BaseResponse<SOGroupInfo>> addUserGroup(@Body RequestBody body);

        @GET("getUserGroupList/PIXIE01")
        Observable<BaseResponse<List<SOGroupInfo>>> getUserGroupList();

        @POST("unlinkToAlexa/PIXIE01")
        Observable<BaseResponse<Boolean>> unlinkAlexa();

        @POST("loadScene/PIXIE01")
        Observable<BaseResponse<List<SOSceneItem>>> loadScenes();

        @POST("consumption/pay/credentials")
        Observable<BaseResponse<Boolean>> verifyPaymentCredentials(@Body RequestBody body);

        @Headers("https:true")
        @POST("login/PIXIE01")
        Observable<BaseResponse<LoginResponse>> login(@Body RequestBody body);

        @GET("deleteUserGroup/PIXIE01")
        Observable<BaseResponse<Boolean>> deleteUserGroup(@Query("groupUniID") String uniId);

        /**
         * The path spells resetedSocketSuccess, which differs from the Java method name
         * resetSocketSuccess.
         */
        @GET("resetedSocketSuccess/PIXIE01")
        Observable<BaseResponse<Boolean>> resetSocketSuccess(@Query("uniID") String uniId);
    }
}
