/*
 * Edits one scene: it keeps the scene record plus a list of per-device action items added in this
 * session and a list of items removed, and turns picker choices into action fields on those items.
 * loadSceneItems must run first; it fills addedItems from local storage, hands that same list to
 * the activity for display, and loads the scene name and cover. The type and item menus lead to
 * pickers whose callbacks write actionType and up to four values or a JSON payload into the chosen
 * items, then refresh the list. saveSceneEdits writes the edits through the server API or the
 * local DAOs, depending on isRemoteLogin; rename and photo changes are saved at once, apart from
 * that.
 */
package com.welrerio.wifi.activity.Scene.sceneEdit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import common.utils.hex.HexUtil;
import common.util.color.ColorMath;
import hexutil.PasswordEncoder;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ChristmasProtocol;
import com.welrerio.wifi.COMM.Protocol.SymphonyProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.CustomMode;
import com.welrerio.wifi.Data.model.ModeColor;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SymphonyMode;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.CeilingDeviceInfo;
import com.welrerio.wifi.Device.BaseType.StandardCCTDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.PlantLight_0x18;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Device.feature.MultiChannelDevice;
import com.welrerio.wifi.Device.capability.SymphonyDevice;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.CandlePopup;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.UserControl.RgbPopup;
import com.welrerio.wifi.UserControl.BrightnessPopup;
import com.welrerio.wifi.UserControl.CctPopup;
import com.welrerio.wifi.UserControl.FunctionPopup;
import com.welrerio.wifi.UserControl.RgbColorPopup;
import com.welrerio.wifi.UserControl.RgbwSelectorPopup;
import com.welrerio.wifi.UserControl.WarmSelectorPopup;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SoCustomMode;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.activity.BasePresenter;
import com.welrerio.wifi.activity.Scene.sceneIcon.SceneIconActivity;
import com.welrerio.wifi.devicehttp.ThumbnailLoader;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.database.ChristmasModes;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.database.SymphonyIcTypes;
import com.welrerio.wifi.database.SceneDetailItemDao;
import com.welrerio.wifi.database.SceneItemDao;
import com.welrerio.wifi.db.BaseDao;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.LwlEventBus.SceneChangeEvent;
import com.welrerio.wifi.flutter.bean.CustomPickerParams;
import com.welrerio.wifi.flutter.bean.MultiColorPickerParams;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SceneEditPresenter extends BasePresenter<SceneEditActivity> {
    /**
     * Scene being edited. It is replaced by the server's copy after a remote rename or picture
     * upload, so later saves send the updated record.
     */
    private SceneItem sceneItem;

    private ArrayList<SceneDetailItem> addedItems = new ArrayList<>();  //所有被添加的场景item，包括已经在本地的和刚加的
    /**
     * Items deleted in this session. They are only deleted from storage, or sent as
     * deleteSceneItems, when saveSceneEdits runs; until then nothing is persisted.
     */
    private ArrayList<SceneDetailItem> removedItems = new ArrayList<>();
    public SceneEditPresenter(SceneEditActivity activity, SceneItem sceneItem) {
        super(activity);
        this.sceneItem = sceneItem;
    }

    /**
     * Seeds a new item from the device's current live state, so the scene starts by reproducing
     * what the device is doing now. A null device or null state records a power-off action. A
     * non-controllable device gets only a power action.
     */
    private void applyDeviceStateToItem(SceneDetailItem item, BaseDeviceInfo info) {
        if (info == null) {
            setItemPower(item, false);
            return;
        }
        DeviceState state = info.getDeviceState();
        if (state == null) {
            setItemPower(item, false);
            return;
        }
        if (!info.isControllable()) {
            setItemPower(item, info.isPowerOn() && info.isControllable());
            return;
        }
        // A one-element list lets the shared list setters be reused. Those setters also refresh
        // the empty state and the list view.
        ArrayList<SceneDetailItem> items = new ArrayList<>();
        items.add(item);
        // Ceiling devices are checked before StandardCCTDeviceInfo and the generic status-mode
        // switch, so they always take this branch. When off they store a plain power-off action
        // instead of their values.
        if (info instanceof CeilingDeviceInfo) {
            if (info.isPowerOn()) {
                item.actionType = 9;
                item.firstValue = info.getWarmValue();
                item.secondValue = info.getCoolValue();
                item.thirdValue = info.getBrightnessValue();
            } else {
                setItemPower(item, false);
            }
        } else if (info instanceof StandardCCTDeviceInfo) {
            item.actionType = 10;
            item.firstValue = info.getDeviceState().colorTemp.byteValue();
            item.secondValue = info.getDeviceState().brightness.byteValue();
        } else {
            switch (info.getStatusModeType()) {
                case StatusModeType_RGB:
                    item.actionType = 2;
                    // Byte values are masked with 0xFF to get unsigned 0 to 255 channels; for
                    // example a stored byte of -1 becomes 255 rather than -1.
                    setRgbColor(items,
                            state.red.byteValue() & 0xFF,
                            state.green.byteValue() & 0xFF,
                            state.blue.byteValue() & 0xFF);
                    break;
                case StatusModeType_RGB_W_Both:
                    item.actionType = 8;
                    setRgbwColor(items,
                            state.red.byteValue() & 0xFF,
                            state.green.byteValue() & 0xFF,
                            state.blue.byteValue() & 0xFF,
                            info.getWarmValue());
                    break;
                case StatusModeType_Warm:
                    item.actionType = 3;
                    // Converts a 0 to 255 warm level to a whole percentage with truncation; for
                    // example 128 / 255 * 100 = 50.19, stored as 50.
                    setDimmerItems(items, (int) (info.getWarmValue() / 255f * 100));
                    break;
                case StatusModeType_Cool:
                    item.actionType = 7;
                    setDimmerItems(items, (int) (info.getCoolValue() / 255f * 100));
                    break;
                case StatusModeType_CCT:
                    item.actionType = 4;
                    setCctItems(items, info.getWarmValue(), info.getCoolValue());
                    break;
                // Any other status mode only records that the device is on, with all values
                // cleared.
                default:
                    setItemPower(item, true);
                    break;
            }
        }
    }

    /**
     * Clears every value and the JSON payload, so a power action never carries stale colour or
     * mode data. Unlike setItemsPower, it does not refresh the view; callers do that.
     */
    private void setItemPower(SceneDetailItem item, boolean on) {
        item.actionType = on ? 1 : 0;
        item.fourthValue = 0;
        item.thirdValue = 0;
        item.secondValue = 0;
        item.firstValue = 0;
        item.jsonData = "";
    }

    /**
     * Used for SymphonyDevice mode choices. The speed fraction is stored as a whole percentage;
     * for example 0.5 becomes 50. The direction goes in thirdValue.
     */
    private void applyColorModeItems(List<SceneDetailItem> items,
                                     int modeIndex,
                                     float speedFactor,
                                     int direction) {
        for (SceneDetailItem item : items) {
            item.actionType = 5;
            item.firstValue = modeIndex;
            item.secondValue = (int) (speedFactor * 100);
            item.thirdValue = direction;
            item.fourthValue = 0;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * The new item belongs to the current scene through masterUniId and to the device through its
     * MAC address in targetUniId. It exists only in memory until saveSceneEdits. The caller
     * refreshes the list after this returns.
     */
    private void addDeviceItem(BaseDeviceInfo info) {
        activity.showLoading();
        SceneDetailItem item = new SceneDetailItem();
        item.uniId = UUID.randomUUID().toString();
        item.masterUniId = sceneItem.getUniId();
        item.targetUniId = info.getMacAddress();
        item.deviceType = info.getDeviceType();
        item.recDate = new Date();
        item.lastUpdateDate = new Date();
        item.status = 0;
        applyDeviceStateToItem(item, info);
        addedItems.add(item);
        activity.dismissLoadingDialog();
        updateEmptyState();
    }

    /**
     * Sets a power action on every selected item. It clears all values so that an earlier colour
     * or mode setting is not kept alongside on/off.
     */
    private void setItemsPower(List<SceneDetailItem> items, boolean on) {
        for (SceneDetailItem item : items) {
            item.actionType = on ? 1 : 0;
            item.fourthValue = 0;
            item.thirdValue = 0;
            item.secondValue = 0;
            item.firstValue = 0;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    private void setRgbColor(List<SceneDetailItem> items, int r, int g, int b) {
        for (SceneDetailItem item : items) {
            item.actionType = 2;
            item.firstValue = r;
            item.secondValue = g;
            item.thirdValue = b;
            // fourthValue holds the colour's brightness from ColorMath, multiplied by 100 and
            // truncated to an int.
            item.fourthValue = (int) (ColorMath.getBrightness(Color.rgb(r, g, b)) * 100f);
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * Shows the name, then the cover. When a picture key (fileMd5) is set, the picture is read
     * from the pictures directory off the main thread. If that fails, onBitmapError falls back to
     * a download. With no picture key, the default icon text is shown.
     */
    private void loadSceneCover() {
        activity.setNameText(sceneItem.getSceneName());
        if(!TextUtils.isEmpty(sceneItem.getFileMd5())){
            final File file = activity.getPicturesDirectory();
            activity.applySchedulers(Observable.create(emitter -> loadPictureFile(file, emitter)))
                    .subscribe(o -> onBitmapLoaded(o),
                            e -> onBitmapError(e));
        } else {
            activity.setDefaultIconText(sceneItem.getDefaultIconText(false));
        }
        updateEmptyState();
    }

    private void setRgbwColor(List<SceneDetailItem> items, int r, int g, int b, int w) {
        for (SceneDetailItem item : items) {
            item.actionType = 8;
            item.firstValue = r;
            item.secondValue = g;
            item.thirdValue = b;
            item.fourthValue = w;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * Downloads the scene picture by scene id and picture key. Success goes to saveSceneBitmap,
     * which shows and caches it. Failure falls back to the default icon text.
     */
    private void fetchSceneBitmap() {
        activity.applyLifecycle(ThumbnailLoader.downloadSceneImage(sceneItem.getUniId(), sceneItem.getFileMd5()))
                .subscribe(bitmap -> saveSceneBitmap(bitmap),
                        e -> onImageLoadError(e));
    }

    /**
     * Stores the cold share as a percentage of warm + cold in firstValue and the sum in
     * secondValue. With integer division, warm 60 and cold 40 give 40 and 100, and warm 1 and cold
     * 2 give 66 and 3. When both are 0, firstValue is 0 and no division by zero happens.
     */
    private void setProportionItems(List<SceneDetailItem> list, int warm, int cold) {
        int ratio = 0;
        for (SceneDetailItem it : list) {
            it.actionType = 10;
            ratio = (warm + cold);
            it.firstValue = ratio == 0 ? 0 : cold * 100 / ratio;
            it.secondValue = ratio;
            it.thirdValue = 0;
            it.fourthValue = 0;
            it.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }
    /**
     * Runs inside Observable.create. A missing bitmap is reported through onError, so the
     * subscriber's error path starts the download fallback.
     */
    private void loadPictureFile(File file, ObservableEmitter e) {
        Bitmap bitmap = AppSettings.getInstance().loadBitmap(sceneItem.getFileMd5(),file);
        if (bitmap == null) {
            e.onError(new Exception("Can't find picture!"));
        } else {
            e.onNext(bitmap);
        }
    }

    /**
     * The brightness fraction is scaled to 0 to 255 and truncated; for example 0.5 becomes 127.
     */
    private void setWhiteBrightness(List<SceneDetailItem> items, float brightness) {
        for (SceneDetailItem item : items) {
            item.actionType = 3;
            item.firstValue = (int) (255f * brightness);
            item.fourthValue = 0;
            item.thirdValue = 0;
            item.secondValue = 0;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * The value confirmed in the brightness popup is stored directly as a dimmer action in
     * firstValue.
     */
    private void showSpeedPicker(List<SceneDetailItem> items) {
        BrightnessPopup popup = new BrightnessPopup(activity) {
            @Override
            public void onBrightnessConfirmed(int value) {
                SceneEditPresenter.this.setDimmerItems(items,value);
            }
        };
        activity.applyRootView(popup);
    }

    private void onBitmapLoaded(Object bitmap) {
        activity.showCustomIcon((Bitmap) bitmap);
    }


    /**
     * The picked plant-light parameters arrive through a callback and are encoded by
     * applyPlantLightParams.
     */
    private void showPlantLightPicker(ArrayList<SceneDetailItem> itemArrayList) {
        activity.launchPlantLightPicker(
                plantLightPickerParses -> applyPlantLightParams(itemArrayList, plantLightPickerParses)
        );
    }

    private void showCctPicker(List<SceneDetailItem> items) {
        CctPopup popup = new CctPopup(activity) {
            @Override
            public void onCctConfirmed(int warm, int cold) {
                SceneEditPresenter.this.setCctItems(items,warm,cold);
            }
        };
        activity.applyRootView(popup);
    }
    /**
     * A failed local read is not shown to the user. It triggers a network download instead.
     */
    private void onBitmapError(Throwable e) {
        fetchSceneBitmap();
    }

    /**
     * The candle capability is read from a device built from the first selected item's type, so
     * all selected items are assumed to share it. The confirmed values are encoded into one candle
     * command hex string stored as a custom-mode payload.
     */
    private void showCandlePicker(ArrayList<SceneDetailItem> selected) {
        SceneDetailItem item = selected.get(0);
        BaseDeviceInfo info = DeviceFactory.createDevice(item.deviceType, null);
        CandlePopup popup = new CandlePopup(activity, info.getCandleSupportedType()) {
            @Override
            public void onCandleConfirmed(int candleType,
                                          int second,
                                          int mode,
                                          int color,
                                          boolean b,
                                          int aFloat) {
                int r, g, b2, bCandleTemp;
                boolean candleRGB;
                // When the flag is set, the packed colour int is split into red, green and blue.
                // Otherwise the int is passed as the first value, with fixed 100 and 0 as the
                // other two.
                if(b) {
                    candleRGB = true;
                    r = Color.red(aFloat);
                    g = Color.green(aFloat);
                    b2 = Color.blue(aFloat);
                    // Reverses the popup's colour index; for example 1 becomes 30 and 30 becomes
                    // 1.
                    bCandleTemp = 30 - color + 1;
                } else {
                    candleRGB = false;
                    r = aFloat;
                    g = 100;
                    b2 = 0;
                    bCandleTemp = 30 - color + 1;
                }
                String temp = HexUtil.bytesToHex(ProtocolCodec.buildCandleCommand(
                        candleRGB,
                        r,
                        g,
                        b2,
                        bCandleTemp,
                        mode,
                        second
                ));
                setCustomModeItems(selected, candleType, App.getResString(R.string.str_candle), temp);
            }
        };
        activity.applyRootView(popup);

    }

    /**
     * The popup mode is 1 only when the device type is symphony and symphony is enabled for this
     * target in settings; otherwise it is 2.
     */
    private void showRgbPicker(ArrayList<SceneDetailItem> items) {
        SceneDetailItem item = items.get(0);
        BaseDeviceInfo info = DeviceFactory.createDevice(item.deviceType, null);
        int mode = info.isSymphony() && AppSettings.getInstance().isSymphonyEnabled(item.targetUniId) ? 1 : 2;
        RgbPopup popup = new RgbPopup(activity, mode) {
            @Override
            public void onRgbConfirmed(float r, float g, float b) {
                SceneEditPresenter.this.setRgbItems(items, r, g, b);
            }
        };
        // The stored 0 to 255 channels are shown as integer percentages; for example 128 becomes
        // 50 and 255 becomes 100.
        popup.setValues(item.firstValue * 100 / 255, item.secondValue * 100 / 255, item.thirdValue * 100 / 255);
        activity.applyRootView(popup);
    }

    /**
     * A null download result is ignored, leaving whatever is already displayed. A real bitmap is
     * shown and then cached under the picture key, so the next loadPictureFile finds it locally.
     */
    private void saveSceneBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        activity.showCustomIcon(bitmap);
        AppSettings.getInstance().saveBitmap(sceneItem.getFileMd5(), bitmap,activity.getPicturesDirectory());
    }

    /**
     * Builds the list of choices by device type: types 161, 162 and 163 list symphony modes, with
     * the extended set for 162 and 163; any other type lists stored custom modes. An empty list
     * shows a toast and opens no popup.
     */
    private void showCustomModePicker(List<SceneDetailItem> items) {
        int deviceType = items.get(0).deviceType;
        ArrayList<ListValueItem> itemList = new ArrayList<>();
        if (deviceType == 161 ) {
            ArrayList<SymphonyMode> modeList = SymphonyIcTypes.getSymphonyModes(false);
            for (int i = 0; i < modeList.size(); i++) {
                ListValueItem item = new ListValueItem(i, modeList.get(i).getName());
                item.tag = modeList.get(i);
                itemList.add(item);
            }
        } else if (deviceType == 162 || deviceType == 163) {
            ArrayList<SymphonyMode> modeList = SymphonyIcTypes.getSymphonyModes(true);
            for (int i = 0; i < modeList.size(); i++) {
                ListValueItem item = new ListValueItem(i, modeList.get(i).getName());
                item.tag = modeList.get(i);
                itemList.add(item);
            }
        } else {
            ArrayList<CustomMode> customModes = DeviceNameStore.getCustomModes(null);
            for (int i = 0; i < customModes.size(); i++) {
                ListValueItem item = new ListValueItem(i, customModes.get(i).getName());
                item.tag = customModes.get(i);
                itemList.add(item);
            }
        }

        if (itemList.size() == 0) {
            activity.showToast(activity.getString(R.string.str_no_custom));
            return;
        }

        FunctionPopup popup = new FunctionPopup(activity, itemList,
                false,
                false,
                deviceType != 161 && deviceType != 162 && deviceType != 163
        ) {
            @Override
            public void onFunctionConfirmed(ListValueItem listValueItem, float speed) {
                // The type code and command builder follow the same device-type split as the list
                // above: 2 for 161, 3 for 162 and 163, and 1 for stored custom modes.
                int married = 0;
                String name = "";
                String cmdHex = "";
                if (deviceType == 161) {
                    married = 2;
                    SymphonyMode item = (SymphonyMode) listValueItem.tag;
                    name = item.getName();
                    cmdHex = HexUtil.bytesToHex(SymphonyProtocol.buildModeCommand(item));
                } else if (deviceType == 162 || deviceType == 163) {
                    married = 3;
                    SymphonyMode item = (SymphonyMode) listValueItem.tag;
                    name = item.getName();
                    cmdHex = HexUtil.bytesToHex(SymphonyProtocol.buildExtendedModeCommand(item));
                } else {
                    married = 1;
                    CustomMode selectedMode = (CustomMode) listValueItem.tag;
                    name = selectedMode.getName();
                    // Custom modes are read from colour slots 1 to 16 into array positions 0 to
                    // 15. An empty slot leaves 0 in its position.
                    int[] colorArray = new int[16];
                    for (int j = 0; j < 16; j++) {
                        ModeColor color = selectedMode.getModeColor(j + 1);
                        if (color != null) {
                            colorArray[j] = color.getColor();
                        }
                    }
                    cmdHex = HexUtil.bytesToHex(ProtocolCodec.buildCustomModeCommand(colorArray, selectedMode.getSpeed(), selectedMode.getMode(), false));
                }
                setCustomModeItems(items, married, name, cmdHex);
            }
        };
        activity.applyRootView(popup);
    }

    /**
     * The chosen colours are encoded as a festive-light multi-colour command and stored as
     * custom-mode type 4.
     */
    private void showMultiColorPicker(ArrayList<SceneDetailItem> items) {
        activity.launchMultiColorPicker(
                new MultiColorPickerCallback() {
                    @Override
                    public void onPicked(MultiColorPickerParams multiColorPickerPorams) {
                        String name = activity.getString(R.string.christmas_multi_color);
                        String cmdHex = HexUtil.bytesToHex(

                                ChristmasProtocol.buildMultiColorCommand(multiColorPickerPorams.selectedColors)
                        );
                        setCustomModeItems(items, 4, name, cmdHex);
                    }
                });
    }

    private void onImageLoadError(Throwable e) {
        activity.setDefaultIconText(sceneItem.getDefaultIconText(false));
    }

    /**
     * Starts the custom picker from fresh default parameters, not from the item's current
     * settings.
     */
    private void showCustomPicker(ArrayList<SceneDetailItem> items) {
        CustomPickerParams param = new CustomPickerParams();
        activity.launchCustomPicker(param,
                customPickerParam -> applyCustomParams(items, customPickerParam));
    }

    /**
     * The device passed from the menu is the lowest-rank online one. Without it, a device is built
     * from the first item's type. SymphonyDevice types list numbered modes 1 to 100, or 1 to 227
     * and 1 to 131 for the two matched controller variants. Other symphony, festive-light and
     * generic devices use their stored mode lists.
     */
    private void showModePicker(List<SceneDetailItem> items,
                                BaseDeviceInfo info) {
        BaseDeviceInfo device = info != null ? info : DeviceFactory.createDevice(items.get(0).deviceType, null);
        ArrayList<ListValueItem> list;
        if (device.isSymphony()) {
            if (device instanceof SymphonyDevice) {
                list = new ArrayList<>();
                int max = 100;
                if (Ctrl_Mini_RGB_Symphony_new_0xA6.isMatch(device)) {
                    max = 227;
                } else if (Ctrl_Mini_RGB_Symphony_new_0xA9.isMatch(device)) {
                    max = 131;
                }
                for (int i = 1; i <= max; i++) {
                    list.add(new ListValueItem(i, activity.getString(R.string.str_mode) + i));
                }
            } else {
                list = SymphonyIcTypes.getModeItems(App.getContext());
            }
        } else if (device instanceof ChristmasLight_0x10) {
            list = ChristmasModes.getModeItems(App.getContext());
        } else {
            list = DeviceNameStore.getModeItems(App.getContext());
        }
        FunctionPopup popup = new FunctionPopup(activity, list,
                device instanceof SymphonyDevice) {
            @Override
            public void onFunctionConfirmed(ListValueItem item, float speed) {
                // SymphonyDevice choices go to applyColorModeItems with the item's value as the
                // direction. Every other device stores the mode id with the speed fraction as a
                // percentage.
                if (device instanceof SymphonyDevice) {
                    applyColorModeItems(items, item.id, speed, item.value);
                } else if (device instanceof ChristmasLight_0x10) {
                    SceneEditPresenter.this.setRgbBrightnessItems(items,
                            item.id,
                            speed);
                } else {
                    SceneEditPresenter.this.setRgbBrightnessItems(items,
                            item.id,
                            speed);
                }
            }
        };
        activity.applyRootView(popup);
    }

    /**
     * The server's copy replaces the local scene and its details before the screen closes, so the
     * local tables match what the server stored.
     */
    private void onSceneSaved(SOSceneItem sceneItem) {
        applyRemoteScene(sceneItem);
        activity.dismissLoadingDialog();
        activity.finish();
    }

    /**
     * Defaults to multi-channel unless the device built from the first item's type implements
     * MultiChannelDevice and reports otherwise.
     */
    private void showColorPicker(List<SceneDetailItem> items) {
        SceneDetailItem first = items.get(0);
        BaseDeviceInfo info = DeviceFactory.createDevice(first.deviceType, null);

        boolean multiPipe = true;
        if (info instanceof MultiChannelDevice) {
            MultiChannelDevice device = (MultiChannelDevice) info;
            multiPipe = device.isMultiChannel();
        }
        RgbColorPopup popup = new RgbColorPopup(activity, multiPipe) {
            @Override
            public void onColorConfirm(int r, int g, int b) {
                SceneEditPresenter.this.setRgbColor(items,r,g,b);
            }
        };
        activity.applyRootView(popup);
    }

    private void showRgbwPicker(List<SceneDetailItem> items) {
        RgbwSelectorPopup popup = new RgbwSelectorPopup(activity) {
            @Override
            public void onColorConfirmed(int r, int g, int b, int w) {
                setRgbwColor(items, r, g, b, w);
            }
        };
        activity.applyRootView(popup);
    }


    /**
     * Stores the scene returned by the server locally, notifies listeners, and reloads the cover
     * from the updated sceneItem.
     */
    private void onSceneCreatedRemote(SOSceneItem item) {
        DeviceNameStore.saveSceneItem(App.getContext(), item.toSceneItem());
        EventBus.getDefault()
                .post(new SceneChangeEvent(sceneItem));
        activity.dismissLoadingDialog();
        loadSceneCover();
    }

    /**
     * Reuses the CCT popup, but the two values are saved as a cold-percentage ratio through
     * setProportionItems, not as raw warm and cold levels.
     */
    private void showRatioPicker(List<SceneDetailItem> items) {
        CctPopup popup = new CctPopup(activity) {
            @Override
            public void onCctConfirmed(int warm, int cool) {
                setProportionItems(items, warm, cool);
            }
        };
        activity.applyRootView(popup);
    }

    /**
     * The field is replaced by the server's record before it is stored and broadcast, so the new
     * name comes from the server response.
     */
    private void onSceneUpdatedRemote(SOSceneItem item) {
        sceneItem = item.toSceneItem();
        DeviceNameStore.saveSceneItem(App.getContext(), sceneItem);
        EventBus.getDefault()
                .post(new SceneChangeEvent(sceneItem));
        loadSceneCover();
    }

    private void showWhiteBrightnessPicker(ArrayList<SceneDetailItem> items) {
        WarmSelectorPopup wcPopup = new WarmSelectorPopup(activity) {
            @Override
            public void applyBrightness(float value) {
                SceneEditPresenter.this.setWhiteBrightness(items, value);
            }
        };
        activity.applyRootView(wcPopup);
    }

    /**
     * Adopts the server's scene record first. The picture key and format are then applied to it
     * and saved locally.
     */
    private void onSceneWithPictureSaved(String picturePath, File file, Bitmap bitmap, SOSceneItem item) {
        sceneItem = item.toSceneItem();
        saveSceneWithPicture(picturePath, file, bitmap);
        activity.dismissLoadingDialog();
    }

    /**
     * An empty name is rejected with a toast and nothing is saved.
     */
    private void renameScene(String name) {
        if (!TextUtils.isEmpty(name)) {
            renameAndSave(name);
        } else {
            activity.showToast(activity.getString(R.string.input_scene_name_null));
        }
    }

    private void applyPlantLightParams(ArrayList<SceneDetailItem> items,
                                       PlantLightPickerParams plantLightPickerPorams) {
        String temp = HexUtil.bytesToHex(ProtocolCodec.buildPlantLightCommand(plantLightPickerPorams));
        setCustomModeItems(items, 6, App.getResString(R.string.str_Brightness), temp);
    }

    /**
     * Uses the chosen function's name as the display name and stores it as custom-mode type 5 with
     * the festive-light custom command.
     */
    private void applyCustomParams(ArrayList<SceneDetailItem> items,
                                   CustomPickerParams customPickerParam) {
        setCustomModeItems(items, 5,
                customPickerParam.function.funName,
                HexUtil.bytesToHex(ChristmasProtocol.buildCustomCommand(customPickerParam)));
    }

    /**
     * Saves the scene record, for example after a new icon is chosen. Remotely, a loading dialog
     * is shown and closed on success or error. Locally, the record is written at once; in both
     * cases listeners are notified and the cover is reloaded.
     */
    private void saveScene() {
        if (AppSettings.getInstance().isRemoteLogin()) {
            activity.showLoading();
            activity.applyLifecycle(ServerApi.saveScene(sceneItem))
                    .subscribe(item -> onSceneCreatedRemote(item),
                            new RequestErrorCallback() {
                                @Override
                                public void onRequestError(RequestErrorException e) {
                                    activity.dismissLoadingDialog();
                                    activity.showRequestError(e);
                                }
                            });
        } else {
            DeviceNameStore.saveSceneItem(App.getContext(), sceneItem);
            EventBus.getDefault()
                    .post(new SceneChangeEvent(sceneItem));
            loadSceneCover();
        }
    }

    /**
     * The bitmap is written before loadSceneCover runs, because that reload reads the picture file
     * by the same key. Temporary crop files are deleted only after the cover has been reloaded.
     */
    private void saveSceneWithPicture(String picturePath, File directory, Bitmap bitmap) {
        // 保存到文件系统
        AppSettings.getInstance().saveBitmap(picturePath, bitmap, directory);
        sceneItem.setFileMd5(picturePath);
        sceneItem.setFileFormat("png");
        DeviceNameStore.saveSceneItem(App.getContext(), sceneItem);
        loadSceneCover();
        activity.deleteTempFiles();
        EventBus.getDefault()
                .post(new SceneChangeEvent(sceneItem));
    }

    /**
     * Remotely, the local name changes only after the server answers, through
     * onSceneUpdatedRemote. Locally, the name is changed, saved and broadcast at once, and only
     * the name text is updated.
     */
    private void renameAndSave(String newName) {
        if (AppSettings.getInstance().isRemoteLogin()) {
            activity.applyLifecycle(ServerApi.saveSceneWithName(sceneItem, newName))
                    .subscribe(item ->
                            onSceneUpdatedRemote(item),
                            new RequestErrorCallback() {
                                @Override
                                public void onRequestError(RequestErrorException e) {
                                    activity.showRequestError(e);
                                }
                            });
        } else {
            sceneItem.setSceneName(newName);
            DeviceNameStore.saveSceneItem(App.getContext(), sceneItem);
            EventBus.getDefault()
                    .post(new SceneChangeEvent(sceneItem));
            activity.setNameText(newName);
        }
    }

    /**
     * Local save path. Every entry in addedItems, including those first loaded from storage, is
     * passed to save. Their devices, when still known to the connection manager, are saved too.
     * Removed items are deleted by uniId, and the scene record is saved last.
     */
    private void commitLocalChanges() {
        BaseDao dao = SceneItemDao.getInstance();
        BaseDao daoDetailItem = SceneDetailItemDao.getInstance();
        for (SceneDetailItem sceneDetailItem : addedItems) {
            // 保存新加的设备
            daoDetailItem.save(sceneDetailItem);
            BaseDeviceInfo info = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(sceneDetailItem.targetUniId);
            if (info != null) {
                DeviceManager.saveDevice(info, App.getContext(), true);
            }
        }
        for (SceneDetailItem removedItem : removedItems) {
            // 执行删除
            daoDetailItem.delete(removedItem.uniId);
        }
        // 保存
        dao.save(sceneItem);
    }

    /**
     * Replaces the local copy with the server's. Details are deleted by master id and the old
     * scene by its id; then the new scene and each returned detail are saved. Clearing first means
     * details the server no longer has do not survive.
     */
    private void applyRemoteScene(SOSceneItem sceneItem) {
        BaseDao dao = SceneItemDao.getInstance();
        SceneDetailItemDao daoDetailItem = SceneDetailItemDao.getInstance();
        //先删除原有场景集合
        daoDetailItem.deleteByMasterId(sceneItem.sceneUniId);
        //再删除旧的sceneItem
        dao.delete(sceneItem.sceneUniId);
        // 保存新的sceneItem
        dao.save(sceneItem.toSceneItem());
        // 保存新的sceneDetailItem
        for (SOSceneDetailItem detailItem : sceneItem.sceneItems) {
            daoDetailItem.save(detailItem.toSceneDetailItem(sceneItem.sceneUniId));
            // 同步修改设备表属性
            BaseDeviceInfo info = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(detailItem.targetUniId);
            if (info != null) {
                DeviceManager.saveDevice(info, App.getContext(), true);
            }
        }
    }

    /**
     * Opens a text input prefilled with the current name. The entered text goes through
     * renameScene's empty check.
     */
    private void promptRename(SceneItem item) {
        activity.showInputDialog("",
                App.getResString(R.string.LIST_Type_scene_rename),
                item.getSceneName(),
                n -> renameScene(n));
    }

    /**
     * Picks a reference device for the menu: the controllable one with the lowest protocol rank
     * among the selected items found by MAC. The rank must be below 255. For example, ranks 3 and
     * 1 choose the rank-1 device. If none qualify, an offline toast is shown.
     */
    private void showModeMenuForDevices(ArrayList<SceneDetailItem> selected) {
        if (selected.size() == 0) {
            return;
        }
        BaseDeviceInfo refInfo = null;
        int minRank = 255;
        for (SceneDetailItem item : selected) {
            BaseDeviceInfo temp = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(item.targetUniId);
            if (temp != null && temp.isControllable()) {
                if (temp.getProtocolInfo().rank < minRank) {
                    minRank = temp.getProtocolInfo().rank;
                    refInfo = temp;
                }
            }
        }
        if (refInfo == null) {
            activity.showToast(App.getResString(R.string.scene_offline));
            return;
        }
        ArrayList<ListValueItem> itemList = new ArrayList<>();
        // Power off and power on, ids 0 and 1, are always offered. Candle, id 11, is added only
        // when the reference device supports candle and is connected. The device's own scene
        // actions follow.
        itemList.add(new ListValueItem(0, SceneDetailItem.getActionName(refInfo.getDeviceType(), 0)));
        itemList.add(new ListValueItem(1, SceneDetailItem.getActionName(refInfo.getDeviceType(), 1)));
        ArrayList<ListValueItem> list = refInfo.getSceneActionItems();
        BaseDeviceInfo selectedInfo = refInfo;
        if (refInfo.getCandleSupportedType() != CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE && refInfo.isConnected()) {
            //先判断这个设备有没有烛光灯功能,在判断这个设备是否连接
            itemList.add(new ListValueItem(11, App.getResString(R.string.str_candle)));
        }
        if (list != null) {
            itemList.addAll(list);
        }
        ListPickerDialog popup = new ListPickerDialog(activity) {
            @Override
            public void onItemSelected(int x, ListValueItem item) {
                // Each id opens the picker for that action on all selected items. Id 6 is further
                // split by the first item's device class, and id 1001 opens the multi-colour
                // picker.
                switch (item.id) {
                    case 0:
                        setItemsPower(selected, false);
                        break;
                    case 1:
                        setItemsPower(selected, true);
                        break;
                    case 11:
                        showCandlePicker(selected);
                        break;
                    case 9:
                        showRgbPicker(selected);
                        break;
                    case 8:
                        showRgbwPicker(selected);
                        break;
                    case 7:
                        showSpeedPicker(selected);
                        break;
                    case 6:
                        BaseDeviceInfo info = DeviceFactory.createDevice(selected.get(0).deviceType, null);
                        if (info instanceof ChristmasLight_0x10) {
                            showCustomPicker(selected);
                        } else if (info instanceof PlantLight_0x18) {
                            showPlantLightPicker(selected);
                        } else {
                            showCustomModePicker(selected);
                        }
                        break;
                    case 5:
                        showModePicker(selected, selectedInfo);
                        break;
                    case 10:
                        showRatioPicker(selected);
                        break;
                    case 4:
                        showCctPicker(selected);
                        break;
                    case 3:
                        showWhiteBrightnessPicker(selected);
                        break;
                    case 2:
                        showColorPicker(selected);
                        break;
                    case 1001:
                        // 节日灯多彩模式特殊独有处理
                        showMultiColorPicker(selected);
                        break;
                }
            }
        };
        popup.setItems(itemList);
        activity.applyRootView(popup);
    }

    /**
     * RGB情景编辑
     *
     * @param items 设备
     * @param r     红
     * @param g     绿
     * @param b     蓝
     */
    private void setRgbItems(List<SceneDetailItem> items, float r, float g, float b) {
        // Channels arrive as fractions and are scaled to 0 to 255 with truncation; for example 0.5
        // becomes 127. fourthValue is fixed at 3.
        for (SceneDetailItem item : items) {
            item.actionType = 9;
            item.firstValue = (int) (r * 255);
            item.secondValue = (int) (g * 255);
            item.thirdValue = (int) (b * 255);
            item.fourthValue = 3;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * The value is stored as given in firstValue, and the other values are cleared.
     */
    private void setDimmerItems(List<SceneDetailItem> items, int progress) {
        for (SceneDetailItem item : items) {
            item.actionType = 7;
            item.firstValue = progress;
            item.fourthValue = 0;
            item.thirdValue = 0;
            item.secondValue = 0;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    private void setCctItems(List<SceneDetailItem> items, int warm, int cold) {
        for (SceneDetailItem item : items) {
            item.actionType = 4;
            item.firstValue = warm;
            item.secondValue = cold;
            item.thirdValue = 0;
            item.fourthValue = 0;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * Packs the type, display name and command hex into a SoCustomMode serialised to JSON in
     * jsonData, with the type also in firstValue. Callers pass type 1 to 6, or the popup's candle
     * type for candle.
     */
    private void setCustomModeItems(
            List<SceneDetailItem> items,
            int type,
            String name,
            String cmdHex) {
        SoCustomMode temp = new SoCustomMode();
        temp.type = type;
        temp.name = name;
        temp.cmdHex = cmdHex;
        for (SceneDetailItem item : items) {
            item.actionType = 6;
            item.firstValue = type;
            item.secondValue = 0;
            item.thirdValue = 0;
            item.fourthValue = 0;
            item.jsonData = JsonConverter.getInstance().toJson(temp);
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * 模式亮度设置
     */
    protected void setRgbBrightnessItems(List<SceneDetailItem> items,
                                         int mode,
                                         float brightness) {
        // The mode id goes in firstValue and the speed or brightness fraction as a whole
        // percentage in secondValue; for example 0.75 becomes 75.
        for (SceneDetailItem item : items) {
            item.actionType = 5;
            item.firstValue = mode;
            item.secondValue = (int) (brightness * 100);
            item.thirdValue = 0;
            item.fourthValue = 0;
            item.jsonData = "";
        }
        updateEmptyState();
        notifyItemsChanged();
    }

    /**
     * Lists only devices whose MAC is not already a target in addedItems, compared
     * case-insensitively. The counter advances for every device, so an item's id is its position
     * in the full device list; the device itself travels in the tag.
     */
    void showAddDeviceDialog() {
        ArrayList<ListValueItem> items = new ArrayList<>();
        int i = 0;
        for (BaseDeviceInfo info : ConnectionManager.getCurrent().getAllDeviceModules()) {
            boolean added = false;
            for (SceneDetailItem sceneDetailItem : addedItems) {
                if (sceneDetailItem.targetUniId.equalsIgnoreCase(info.getMacAddress())) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                items.add(new ListValueItem(i, info.getName(), info));
            }
            i++;
        }
        if (items.size() > 0) {
            ListPickerDialog popup = new ListPickerDialog(activity) {
                @Override
                public void onItemSelected(int x, ListValueItem item) {
                    addDeviceItem((BaseDeviceInfo) item.tag);
                    SceneEditPresenter.this.notifyItemsChanged();
                }
            };
            popup.setItems(items);
            activity.applyRootView(popup);
        } else {
            activity.showToastRes(R.string.scene_not_Device);
        }
    }

    /**
     * 对设备进行分类（类型的分类）
     */
    void showDeviceTypeMenu() {
        // Groups the added items by device type. The put after adding is needed because a newly
        // created list is not in the map until it is stored.
        final SparseArray<ArrayList<SceneDetailItem>> itemsByType = new SparseArray<>();
        for (SceneDetailItem item : addedItems) {
            ArrayList<SceneDetailItem> items = itemsByType.get(item.deviceType);
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(item);
            itemsByType.put(item.deviceType, items);
        }
        if (itemsByType.size() > 0) {
            ArrayList<ListValueItem> typeItems = new ArrayList<>();
            for (int i = 0; i < itemsByType.size(); i++) {
                int type = itemsByType.keyAt(i);
                // Type 0 is left out of the menu. If only type-0 items exist, the no-device toast
                // is shown.
                if (type != 0) {
                    BaseDeviceInfo info = DeviceFactory.createDevice(type, null);
                    typeItems.add(new ListValueItem(type, info.getTypeName()));
                }
            }
            if (typeItems.size() > 0) {
                ListPickerDialog popup = new ListPickerDialog(activity) {
                    @Override
                    public void onItemSelected(int index, ListValueItem item) {
                        // The picked item's id is the device type key, so the whole group for that
                        // type is edited together.
                        ArrayList<SceneDetailItem> typeList = itemsByType.get(item.id);
                        Objects.requireNonNull(typeList);
                        showModeMenuForDevices(typeList);
                    }
                };
                popup.setItems(typeItems);
                activity.applyRootView(popup);
                return;
            }
        }
        activity.showToast(activity.getString(R.string.scene_not_Device));
    }

    protected void notifyItemsChanged() {
        activity.refreshSceneList();
    }

    /**
     * Loaded items are appended to addedItems, and that same list is handed to the activity, so
     * later changes show up after a refresh. Calling this twice would add the loaded items twice.
     */
    void loadSceneItems() {
        List<SceneDetailItem> items = DeviceNameStore.loadSceneDetails(activity, sceneItem.getUniId());
        addedItems.addAll(items);
        activity.setSceneList(addedItems);
        // 此处加载本地名字和头像
        loadSceneCover();
    }

    /**
     * Opens the action menu for a single item, by its position in addedItems.
     */
    void showItemMenu(int index) {
        ArrayList<SceneDetailItem> selected = new ArrayList<>();
        selected.add(addedItems.get(index));
        showModeMenuForDevices(selected);
    }

    void confirmDeleteItem(int index) {
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(0, App.getResString(R.string.txt_delete)));
        ListPickerDialog popup = new ListPickerDialog(activity) {
            @Override
            public void onItemSelected(int x, ListValueItem item) {
                // The item is looked up by index when the delete is confirmed. It moves from
                // addedItems to removedItems, so saving deletes it from storage.
                if (item.id == 0) {
                    SceneDetailItem sceneDetailItem = addedItems.get(index);
                    addedItems.remove(sceneDetailItem);
                    removedItems.add(sceneDetailItem);
                    updateEmptyState();
                    activity.notifyAdapterChanged();
                    notifyItemsChanged();
                }
            }
        };
        popup.setItems(items);
        activity.applyRootView(popup);
    }

    /**
     * 保存情景编辑结果
     */
    void saveSceneEdits() {
        // Remotely, every current item is sent, not only new ones, along with the uniIds of
        // removed items. On success the server's result replaces local data and the screen closes;
        // on error the dialog closes and the screen stays open. Locally, the DAOs are written and
        // the screen closes.
        if (AppSettings.getInstance().isRemoteLogin()) {
            activity.showLoading();
            SOSaveSceneDetailItem saveSceneDetailItem = new SOSaveSceneDetailItem();
            saveSceneDetailItem.sceneUniId = sceneItem.getUniId();
            ArrayList<SOSceneDetailItem> addItems = new ArrayList<>();
            for (SceneDetailItem addedItem : addedItems) {
                addItems.add(addedItem.toSOSceneDetailItem());
            }
            ArrayList<String> removeItems = new ArrayList<>();
            for (SceneDetailItem removedItem : removedItems) {
                removeItems.add(removedItem.uniId);
            }
            saveSceneDetailItem.sceneItems = addItems;
            saveSceneDetailItem.deleteSceneItems = removeItems;
            activity.applyLifecycle(ServerApi.saveSceneItems(saveSceneDetailItem))
                    .subscribe(r -> onSceneSaved(r),
                            new RequestErrorCallback() {
                                @Override
                                public void onRequestError(RequestErrorException e) {
                                    activity.dismissLoadingDialog();
                                    activity.showRequestError(e);
                                }
                            });
        } else {
            commitLocalChanges();
            activity.finish();
        }
    }

    void openIconPicker() {
        Intent intent = new Intent(activity, SceneIconActivity.class);
        activity.startActivityForResult(intent, 12345);
    }

    /**
     * An empty file name leaves the scene unchanged. Otherwise the new picture key and png format
     * are saved through saveScene.
     */
    void applySceneImage(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        sceneItem.setFileMd5(fileName);
        sceneItem.setFileFormat("png");
        //保存
        saveScene();
    }

    /**
     * Chooses between the list and the empty view from the size of addedItems, so it must run
     * after items are added or removed.
     */
    protected void updateEmptyState() {
        if (addedItems.size() > 0) {
            activity.showSceneList();
        } else {
            activity.showNoItemView();
        }
    }

    void showRenameOrPhotoMenu() {
        ArrayList<ListValueItem> items = new ArrayList<>(2);
        items.add(new ListValueItem(0, App.getResString(R.string.txt_Rename)));
        items.add(new ListValueItem(1, App.getResString(R.string.str_change_photo)));
        ListPickerDialog popup = new ListPickerDialog(activity) {
            @Override
            public void onItemSelected(int x, ListValueItem item) {
                // Id 0 starts a rename. Id 1 calls applyUserPermissionStore on the activity.
                if (item.id == 0) {
                    promptRename(sceneItem);
                } else if (item.id == 1) {
                    activity.applyUserPermissionStore();
                }
            }
        };
        popup.setItems(items);
        activity.applyRootView(popup);
    }

    /**
     * Reads the cropped image file. The try-with-resources closes the stream, and an IOException
     * leaves the bitmap null, which ends the method silently. The file's MD5 from PasswordEncoder
     * names the picture, and the picture is stored under the app's external pictures directory.
     */
    void uploadPickedPhoto() {
        File file = activity.getCropImageFile();
        Uri uri = Uri.fromFile(file);
        Bitmap bitmap = null;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return;
        }
        String fileName = PasswordEncoder.getFileMd5(file);
        File directory = ((SceneEditActivity)activity).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (AppSettings.getInstance().isRemoteLogin()) {
            activity.showLoading();
            // A separate local is needed because bitmap is reassigned above, so it is not
            // effectively final and the lambda cannot capture it.
            Bitmap tempBitmap = bitmap;
            activity.applyLifecycle(ThumbnailLoader.uploadSceneImage(sceneItem.getUniId(), file, fileName, "png"))
                    .subscribe(item ->
                                    onSceneWithPictureSaved(fileName, directory, tempBitmap, item),
                            new RequestErrorCallback() {
                                @Override
                                public void onRequestError(RequestErrorException e) {
                                    activity.dismissLoadingDialog();
                                    activity.showRequestError(e);
                                }
                            });
        } else {
            // When not logged in remotely, nothing is uploaded; the picture is saved and the scene
            // updated locally.
            saveSceneWithPicture(fileName, directory, bitmap);
        }
    }

}
