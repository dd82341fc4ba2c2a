/*
 * Offers Flutter firmware updates from OTA images bundled in the app's assets under "ota". The
 * first device query parses every asset name into chip, product, version and firmware-flag
 * numbers, and keeps only the highest version for each chip/product/flag combination.
 * getEnableOTADevices matches connected or online ZGHB devices against those images and returns,
 * as JSON, the devices whose firmware is older than a bundled image. startOTA reads the chosen
 * asset into memory on an IO thread, hands the bytes to the BLE worker, and relays completion,
 * failure and progress through the OTACallback created in onAttachedToEngine, which must run
 * first.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.util.Log;

import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OtaApiSetup;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlutterOTAPlugin implements FlutterPlugin, OTAMessages.OTAPlugin {

    private static final String OTA_PARENT_DIR = "ota";
    private static final String TAG = "FlutterOTAPlugin";
    private OTAMessages.OTACallback callback;
    /**
     * Null until the first getEnableOTADevices call. After that it holds at most one image per
     * (productId, chipId, firFlag).
     */
    Set<OTAFileInfo> otaFileInfos;

    /**
     * The synchronized method plus the null check build the set only once, even under concurrent
     * calls. If listing the assets throws, the set keeps what was added so far and is not rebuilt.
     */
    private synchronized void checkInitOtaFileList() {
        if (otaFileInfos != null) return;
        otaFileInfos = new HashSet<>();
        try {
            String[] otaFiles = App.getContext().getAssets().list(OTA_PARENT_DIR);
            for (String otaFile : otaFiles) {
                // Asset paths are relative to the assets root, as in ota/<name>. A name that fails
                // to parse yields null and is skipped.
                OTAFileInfo parserOtaFileResult = parserOTAFile(new File(OTA_PARENT_DIR, otaFile).getPath());
                Log.i(TAG, "parserOtaFileResult: " + parserOtaFileResult);
                if (parserOtaFileResult != null) {
                    List<OTAFileInfo> infoList = new ArrayList<>();
                    infoList.add(parserOtaFileResult);
                    for (OTAFileInfo fileInfo : otaFileInfos) {
                        boolean sameInfo = fileInfo.productId == parserOtaFileResult.productId
                                && fileInfo.chipId == parserOtaFileResult.chipId
                                && fileInfo.firFlag == parserOtaFileResult.firFlag;
                        if (sameInfo) {
                            infoList.add(fileInfo);
                        }
                    }
                    // Example: an existing entry with ver 3 and a new file with ver 5 for the same
                    // triple leave only the ver 5 entry. On equal versions Collections.max keeps
                    // the first element, which is the new file, so the later-listed asset wins.
                    // OTAFileInfo has no equals method, so remove and add compare by identity.
                    OTAFileInfo fileInfoMaxVer = Collections.max(infoList, (info1, info2) -> info1.ver - info2.ver);
                    for (OTAFileInfo info : infoList) {
                        if (info != fileInfoMaxVer) {
                            otaFileInfos.remove(info);
                        }
                    }
                    otaFileInfos.add(fileInfoMaxVer);

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getEnableOTADevices(OTAMessages.Result<OTAMessages.GetOTADeviceResult> result) {
        checkInitOtaFileList();
        // A device is kept only if its library device is a ZGHBDevice, is CONNECTED or ONLINE, and
        // has bit 0 of getCheckKeyFlag set. Each kept device is paired with a newer matching
        // image, devices without one are dropped, and the rest are sent as one JSON list in a
        // single success call.
        Observable.fromIterable(BleDataSource.getInstance().getFlutterAppData().getDevices())
                .map(device -> BleDataSource.getInstance().getBleDevice(device.getMac()))
                .filter(device -> device.getLibDevice() != null
                        && device.getLibDevice() instanceof ZGHBDevice
                        && (device.getLibDevice().isStatus() == Status.CONNECTED || device.getLibDevice().isStatus() == Status.ONLINE)
                        && (((ZGHBDevice) device.getLibDevice()).getCheckKeyFlag() & 0x00000001) == 0x00000001)
                .map(device -> {
                    // A match needs the low byte of getManufacturer to equal chipId, plus an equal
                    // productId and firmware flag. The set keeps one image per triple, so at most
                    // one image can match a device.
                    for (OTAFileInfo fileInfo : otaFileInfos) {
                        ZGHBDevice hbDevice = (ZGHBDevice) device.getLibDevice();
                        boolean enableUpOtaDevice = ((hbDevice.getManufacturer() & 0x00FF) == fileInfo.chipId)
                                && (hbDevice.getProductId() == fileInfo.productId)
                                && (hbDevice.getFirmwareFlag() == fileInfo.firFlag);
                        if (enableUpOtaDevice) {
                            if (hbDevice.getFirmwareVer() < fileInfo.ver) {
                                // Both versions are written as chip.product.ver.flag in upper-case
                                // hex with widths 2, 4, 2 and 2. For example, chip 0x1A, product
                                // 0x0101, ver 5 and flag 0 give 1A.0101.05.00.
                                String oldFirVer = String.format("%02X", hbDevice.getManufacturer() & 0x00FF) + "."
                                        + String.format("%04X", hbDevice.getProductId()) + "."
                                        + String.format("%02X", hbDevice.getFirmwareVer()) + "."
                                        + String.format("%02X", hbDevice.getFirmwareFlag());
                                String newFirVer = String.format("%02X", fileInfo.chipId) + "."
                                        + String.format("%04X", fileInfo.productId) + "."
                                        + String.format("%02X", fileInfo.ver) + "."
                                        + String.format("%02X", fileInfo.firFlag);
                                return new OTADeviceJsonBean(device.getLibDevice().getMacAddress(), fileInfo.path, oldFirVer, newFirVer);
                            }
                        }
                    }
                    // With no newer image, a placeholder with a null filePath is returned, and the
                    // next filter removes it.
                    return new OTADeviceJsonBean(device.getLibDevice().getMacAddress(), null, null, null);
                })
                .filter(otaDeviceJsonBean -> otaDeviceJsonBean.filePath != null)
                .map(otaDeviceJsonBean -> JsonConverter.getInstance().toJson(otaDeviceJsonBean))
                .toList()
                .flatMap(jsonBeanList -> {
                    // Wraps the JSON strings in the generated result type so a single success call
                    // delivers the whole list, which is empty when no device qualifies.
                    OTAMessages.GetOTADeviceResult deviceResult = new OTAMessages.GetOTADeviceResult();
                    deviceResult.setDevices(jsonBeanList);
                    return Single.just(deviceResult);
                })
                .subscribe(result::success);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Replaced on every attach; startOTA uses whichever instance is current when a worker
        // callback fires.
        callback = new OTAMessages.OTACallback(binding.getBinaryMessenger());
        OtaApiSetup.setUp(binding.getBinaryMessenger(), this);

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void startOTA(OTAMessages.OTAParams params) {
        // The MAC is captured once and echoed in every callback, so Flutter can tell concurrent
        // updates apart.
        final String mac = params.getMac();
        // The whole asset is read into a byte array. try-with-resources closes the stream even
        // when reading fails, and a path that cannot be opened throws into the error handler
        // below.
        Observable.just(params.getOTAFilePath())
                .map((filePath) -> {
                    try (InputStream stream = App.getContext().getAssets().open(filePath)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = stream.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        return out.toByteArray();
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(otaFileBytes -> {
                    BleDataSource.getInstance().getBleWorker().startOTA(mac, otaFileBytes, new OTACallback() {
                        @Override
                        public void onComplete() {
                            OTAMessages.OTACallbackParams callbackParams = new OTAMessages.OTACallbackParams();
                            callbackParams.setMac(mac);
                            callback.onComplete(callbackParams, __ -> {
                            });
                        }

                        @Override
                        public void onFailed(RuntimeException e) {
                            OTAMessages.OTACallbackParams callbackParams = new OTAMessages.OTACallbackParams();
                            callbackParams.setMac(mac);
                            callbackParams.setMsg(e.getMessage());
                            callback.onFailed(callbackParams, __ -> {
                            });
                        }

                        @Override
                        public void onProgress(int percent) {
                            // Progress is posted to the App handler before Flutter is called, so
                            // the message leaves from that handler's thread rather than the
                            // worker's.
                            App.getHandler().post(() -> {
                                OTAMessages.OTACallbackParams callbackParams = new OTAMessages.OTACallbackParams();
                                callbackParams.setMac(mac);
                                callbackParams.setProgress((long) percent);
                                callback.onProgress(callbackParams, __ -> {
                                });
                            });
                        }
                    });
                }, e -> {
                    // Any failure to read the asset reaches Flutter as onFailed with the exception
                    // message, posted through the App handler.
                    App.getHandler().post(() -> {
                        OTAMessages.OTACallbackParams callbackParams = new OTAMessages.OTACallbackParams();
                        callbackParams.setMac(mac);
                        callbackParams.setMsg(e.getMessage());
                        callback.onFailed(callbackParams, __ -> {
                        });
                    });
                });


    }

    /**
     * Expects a name of the form chip_product_ver_flag, optionally followed by an extension, with
     * each part in hex; only the text before the first dot is used. For example,
     * "1A_0101_05_00.bin" gives chipId 26, productId 257, ver 5 and firFlag 0. A name with fewer
     * than four parts or a non-hex part throws, which is caught and turned into null, and parts
     * after the fourth are ignored.
     */
    static OTAFileInfo parserOTAFile(String otaFilePath) {
        try {
            File otaFile = new File(otaFilePath);
            String fileName = otaFile.getName();
            String[] fileSplit = fileName.split("\\.");
            String infoStr = fileSplit.length > 1 ? fileSplit[0] : fileName;
            String[] infos = infoStr.split("_");


            int chipId = Integer.parseInt(infos[0], 16);
            int productId = Integer.parseInt(infos[1], 16);
            int ver = Integer.parseInt(infos[2], 16);
            int firFlag = Integer.parseInt(infos[3], 16);

            return new OTAFileInfo(chipId, productId, ver, firFlag, otaFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
            return null;
        }
    }

    /**
     * Serialised to JSON for Flutter. A null filePath marks a device with no update, and such
     * beans are filtered out before serialisation.
     */
    static class OTADeviceJsonBean {
        final String mac;
        final String filePath;
        final String oldFirVer;
        final String newFirVer;

        public OTADeviceJsonBean(String mac, String filePath, String oldFirVer, String newFirVer) {
            this.mac = mac;
            this.filePath = filePath;
            this.oldFirVer = oldFirVer;
            this.newFirVer = newFirVer;
        }
    }

    /**
     * One parsed asset. It has no equals or hashCode, so the HashSet in otaFileInfos treats each
     * instance as distinct.
     */
    static class OTAFileInfo {
        final int chipId;
        final int productId;
        final int ver;
        final int firFlag;
        final String path;

        public OTAFileInfo(int chipId, int productId, int ver, int firFlag, String path) {
            this.chipId = chipId;
            this.productId = productId;
            this.ver = ver;
            this.firFlag = firFlag;
            this.path = path;
        }

        /**
         * Used for the log line written after each asset is parsed.
         */
        @Override
        public String toString() {
            return "OTAFileInfo{" +
                    "chipId=" + chipId +
                    ", productId=" + productId +
                    ", ver=" + ver +
                    ", firFlag=" + firFlag +
                    ", path='" + path + '\'' +
                    '}';
        }
    }
}
