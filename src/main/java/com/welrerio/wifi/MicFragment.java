/*
 * Drives a music-reactive lighting screen that takes sound either from the phone microphone or
 * from the device's own microphone. When the phone microphone is active and playing, it binds
 * RecordService, whose AudioCallback feeds audioCallback. That callback scales the waveform for
 * TextureRenderer and, while colorUpdateEnabled is set, turns each sample colour into a light
 * command through the tab activity. Mode changes, colour picks and sensitivity changes go out
 * through delayed handler posts on App.getHandler(). Device state is read back through
 * requestState and applied by applyData. The lifecycle callbacks and the visibility hint close the
 * microphone and re-query state.
 */
package com.welrerio.wifi;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.MusicData;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Mic_0x08;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Record.RecordService;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.UserControl.MusicColorPopup;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.view.visualizer.AudioBuffer;
import com.welrerio.wifi.view.visualizer.RenderSurface;
import com.welrerio.wifi.view.visualizer.RenderSurfaceListener;
import com.welrerio.wifi.view.visualizer.TextureRenderer;

import common.util.color.ColorMath;
import common.utils.hex.HexUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import welrerio.wifi.library.result.Result2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class MicFragment extends BaseFragment {
    private static final String TAG = MicFragment.class.getSimpleName();

    /**
     * Set at the end of onViewCreated and in onResume, and cleared in onPause, so
     * setUserVisibleHint queries the device only once the views exist.
     */
    private boolean fragmentResumed = false;
    private ServiceConnection serviceConnection;
    private RecordService.RecordBinder recordBinder;
    private boolean userVisible = false;

    /**
     * In changeMode only mode 0 and unlisted modes keep this true; strobeOn is true only for mode
     * 3.
     */
    private boolean breatheOn = true;
    /**
     * Gates the audio-driven colour sends in audioCallback; cleared for about one second around
     * mode and palette commands so colour traffic pauses while they go out.
     */
    private boolean colorUpdateEnabled = true;
    private boolean playing = false;
    private boolean appMicActive = false;
    private boolean multiDeviceMode = false;
    private boolean strobeOn;
    /**
     * -1 means no mode is known yet: applyData then takes the mode from the device reply,
     * restoreState skips reapplying it, and handleDeviceColor sends nothing.
     */
    private int currentMode = -1;
    /**
     * Palette that handleDeviceColor picks from, replaced by the colour popup or by the colours in
     * a device reply; it starts with one entry.
     */
    int[] colors = new int[1];

    private TextView appMicLabel;
    private TextView deviceMicLabel;
    private TextView noteText;
    private Button modeButton;
    private SeekBar correctionSeekBar;
    private ImageView playButton;
    private ImageView appMicIcon;
    private ImageView deviceMicIcon;
    private TextureRenderer textureRenderer;
    private TextureView textureView;

    /**
     * Runs for each audio frame from RecordService; the colour goes to all-connected devices
     * through handleDeviceColor, otherwise through handleAppColor.
     */
    private RecordService.AudioCallback audioCallback = new RecordService.AudioCallback() {
        @Override
        public void onAudioData(int color, float brightness, byte[] data) {
            if (colorUpdateEnabled) {
                if (getTabActivity() == null) {
                    return;
                }
                if (getTabActivity().isAllConnected()) {
                    handleDeviceColor(color, brightness);
                } else {
                    handleAppColor(color);
                }
            }


            // Seek bar progress divided by 45 gives the gain, with 0.5 added above 1.0; progress
            // 90 gives 2.0 then 2.5, and a sample byte of 64 becomes 160 and is clamped to 127.
            float sensitivity = (float) correctionSeekBar.getProgress() / 45.0f;
            if (sensitivity > 1.0f) {
                sensitivity += 0.5f;
            }
            
            // Bytes are read unsigned and written back into the same array, so the caller's buffer
            // holds the scaled values afterwards.
            for (int i = 0; i < data.length; i++) {
                int value = (int) ((data[i] & 0xFF) * sensitivity);
                if (value > 127) {
                    value = 127;
                } else if (value < -128) {
                    value = -127;
                }
                data[i] = (byte) value;
            }

            // Only the first half of the array is passed as the buffer length.
            textureRenderer.setAudioBuffer(new AudioBuffer(data, 0, data.length / 2));
        }
    };

    /**
     * Once bound, hands the service the audio callback and the current sensitivity so frames start
     * flowing with the right correction.
     */
    class RecordServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder != null) {
                recordBinder = (RecordService.RecordBinder) iBinder;

                if (audioCallback != null) {
                    recordBinder.setAudioCallback(audioCallback);
                }

                recordBinder.setCorrection(correctionSeekBar.getProgress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Updates the button text and flags at once, sends the mode 500 ms later and re-enables colour
     * updates at 1000 ms, so no audio colour is sent between the mode change and the mode command.
     */
    private void changeMode(int mode) {
        Log.i(TAG, "changeMode: " + mode);
        colorUpdateEnabled = false;
        currentMode = mode;

        switch (mode) {
            // Any value outside 1 to 3, including -1, is shown and flagged as breathe, but
            // currentMode keeps the value passed in.
            default:
                modeButton.setText(R.string.txt_breathe);
                breatheOn = true;
                strobeOn = false;
                break;
            case 1:
                modeButton.setText(R.string.txt_gradual);
                breatheOn = false;
                strobeOn = false;
                break;
            case 2:
                modeButton.setText(R.string.txt_transition);
                breatheOn = false;
                strobeOn = false;
                break;
            case 3:
                modeButton.setText(R.string.txt_Strobe);
                breatheOn = false;
                strobeOn = true;
        }
        App.getHandler().postDelayed(() -> {
            sendMode(mode);
        }, 500);
        App.getHandler().postDelayed(() -> {
            enableColorUpdate();
        }, 1000);
    }

    private void sendMode(int mode) {
        getTabActivity().sendBrightnessOnly(mode, true);
    }

    private void enableColorUpdate() {
        colorUpdateEnabled = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_double_mic, null);
    }

    /**
     * Pushes 128 zero bytes (a buffer length of 64) to the renderer to blank the visualiser; does
     * nothing before initViews has created the renderer.
     */
    private void clearLeds() {
        if (this.textureRenderer == null) {
            return;
        }
        byte[] p = new byte[128];
        for (int i = 0; i < 128; i++) {
            p[i] = 0;
        }

        this.textureRenderer.setAudioBuffer(new AudioBuffer(p, 0, p.length / 2));
    }

    /**
     * The remote path returns the state reply as a hex string; it is turned into bytes and handled
     * by the same applyData as the local path.
     */
    private void handleRemoteResponse(String str) {
        getTabActivity().dismissLoading();
        applyData(HexUtil.hexToBytes(str));
    }

    /**
     * Blocking state query on the first online device with a 3000 ms timeout; runs inside the
     * Observable that ApiRequest.call wraps.
     */
    private void fetchDeviceState(ObservableEmitter emitter) {
        emitter.onNext(DeviceProtocol.queryState(getTabActivity().findFirstOnlineDevice(), 3000, false, multiDeviceMode));
    }

    /**
     * A code of 0 with data applies the reply; any other outcome reapplies the fragment's own mode
     * and playback through restoreState.
     */
    private void handleResponse(Object obj) {
        Result2 result2 = (Result2) obj;
        byte[] bArr = (byte[]) result2.getData();
        if (result2.getCode() == 0 && bArr != null) {
            applyData(bArr);
        } else {
            restoreState();
        }
        getTabActivity().dismissLoading();
    }

    private void onRequestError(Throwable th) {
        getTabActivity().dismissLoading();
        restoreState();
    }

    /**
     * Forwards the new view size to the renderer with no SurfaceTexture so the drawing is resized
     * on every layout change.
     */
    private void onLayoutChanged(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        textureRenderer.onSurfaceTextureSizeChanged(null, view.getWidth(), view.getHeight());
    }

    private void onPlayClick(View view) {
        togglePlay();
    }

    /**
     * Switching to the phone microphone is refused with a toast while any remote device is
     * present.
     */
    private void onAppMicClick(View view) {
        if (getTabActivity().getRemoteDevices().size() > 0) {
            getTabActivity().showToastResource(R.string.str_mic_remote);
        } else {
            setMicSource(true, true);
        }
    }

    private void showColorPicker(View anchorView, View view) {
        // The popup starts from the current palette; on confirm the new colours are stored
        // immediately, sent after 500 ms, and colour updates resume at 1000 ms, the same timing as
        // changeMode.
        new MusicColorPopup(requireContext(), colors) {
            @Override
            public void onConfirm(int[] iArr) {
                MicFragment.this.colors = iArr;
                MicFragment.this.colorUpdateEnabled = false;
                App.getHandler().postDelayed(() -> {
                    applyColors(iArr);
                }, 500);
                App.getHandler().postDelayed(() -> {
                    resumeColorUpdate();
                }, 1000);
            }

            private void applyColors(int[] iArr) {
                MicFragment.this.getTabActivity().sendChannelValues(iArr, true);
            }

            private void resumeColorUpdate() {
                MicFragment.this.colorUpdateEnabled = true;
            }
        }.showPopup(anchorView);
    }

    private void initViews(View rootView) {
        // multiDeviceMode ends true only if every device reports protocol version 2 or higher; the
        // first older device sets it false and stops the loop, and an empty list leaves the
        // previous value.
        for (BaseDeviceInfo baseDevice : this.getTabActivity().getDevices()) {
            if (baseDevice.getProtocolInfo().getVersion() < 2) {
                this.multiDeviceMode = false;
                break;
            }

            this.multiDeviceMode = true;
        }

        appMicActive = false;
        playing = false;
        correctionSeekBar = rootView.findViewById(R.id.f_mic_seekBarCorrection);
        textureView = rootView.findViewById(R.id.gl_view);
        playButton = rootView.findViewById(R.id.iv_play);
        appMicIcon = rootView.findViewById(R.id.iv_app_mic);
        deviceMicIcon = rootView.findViewById(R.id.iv_device_mic);
        appMicLabel = rootView.findViewById(R.id.tv_app_mic);
        deviceMicLabel = rootView.findViewById(R.id.tv_device_mic);
        noteText = rootView.findViewById(R.id.tv_note);
        modeButton = rootView.findViewById(R.id.button_music_mode);
        textureView = rootView.findViewById(R.id.gl_view);
        // The largest Visualizer capture size is capped at 512 and halved, so a range maximum of
        // 1024 gives a renderer size of 256.
        int i = Visualizer.getCaptureSizeRange()[1];
        if (i > 512) {
            i = 512;
        }
        int i2 = i / 2;
        TextureRenderer textureRenderer2 = new TextureRenderer(getTabActivity(), i2);
        textureRenderer = textureRenderer2;
        textureView.setSurfaceTextureListener(textureRenderer2);
        textureView.addOnLayoutChangeListener((view, i3, i4, i5, i6, i7, i8, i9, i10) -> onLayoutChanged(view, i3, i4, i5, i6, i7, i8, i9, i10));
        textureView.requestLayout();
        // Starts on the device microphone without sending anything; with playing just cleared this
        // also goes through closeMic.
        setMicSource(false, false);
        // A stored sensitivity of -1 means none was saved, so the layout's default progress stays.
        int k = AppSettings.getInstance().getInt("MicphoneCorrection", -1);
        if (k != -1) {
            correctionSeekBar.setProgress(k);
        }

        this.textureRenderer.setSurfaceListener(new RenderSurfaceListener() {
            @Override
            public void createSurface(Context context, int i, int i2) {
                setSurface(new RenderSurface(context, i, i2));
            }
        });

        playButton.setOnClickListener(view -> onPlayClick(view));
        rootView.findViewById(R.id.ll_app_mic).setOnClickListener(view -> onAppMicClick(view));
        rootView.findViewById(R.id.ll_device_mic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MicFragment.this.setMicSource(false, true);
            }
        });
        rootView.findViewById(R.id.color_board).setOnClickListener(view -> showColorPicker(rootView, view));
        correctionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The live value goes to the service while dragging; it is saved and sent to the
                // devices only when the drag stops.
                if (recordBinder != null) {
                    recordBinder.setCorrection(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppSettings.getInstance().putInt("MicphoneCorrection", seekBar.getProgress());
                // With the phone microphone active the correction is applied locally by the
                // service, so nothing is sent to the devices.
                if (!appMicActive) {
                    scheduleSend();
                }
            }
        });
        // Mode and palette controls are hidden unless every device supports the multi-device
        // protocol.
        if (!this.multiDeviceMode) {
            this.modeButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.color_board).setVisibility(View.GONE);
        }

        modeButton.setOnClickListener(view -> showModePicker(rootView, view));
    }

    private void showModePicker(View rootView, View view) {
        // The picker passes the item position to changeMode, so the list order below must match
        // the cases in changeMode.
        ListPickerDialog listPickerDialog = new ListPickerDialog(this.activity) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                MicFragment.this.changeMode(i);
            }
        };

        ArrayList<ListValueItem> arrayList = new ArrayList<>();
        arrayList.add(new ListValueItem(0, getString(R.string.txt_breathe)));
        arrayList.add(new ListValueItem(1, getString(R.string.txt_gradual)));
        arrayList.add(new ListValueItem(2, getString(R.string.txt_transition)));
        arrayList.add(new ListValueItem(3, getString(R.string.txt_Strobe)));
        listPickerDialog.setItems(arrayList);
        listPickerDialog.showPopup(rootView);
    }

    /**
     * Sends the palette, then a music command for local devices and, only when there are any, a
     * separate one for remote devices; the device microphone is marked on only when playing with
     * the phone microphone off.
     */
    private void sendMusicData() {
        getTabActivity().sendChannelValues(colors, true);
        ArrayList<BaseDeviceInfo> localDevices = getTabActivity().getLocalDevices();
        ArrayList<BaseDeviceInfo> remoteDevices = getTabActivity().getRemoteDevices();
        MusicData musicData = new MusicData(localDevices, !appMicActive && playing, correctionSeekBar.getProgress(), false);
        MusicData musicData2 = null;
        if (remoteDevices.size() > 0) {
            musicData2 = new MusicData(remoteDevices, !appMicActive && playing, correctionSeekBar.getProgress(), true);
        }
        getTabActivity().sendCommandPackage(musicData, musicData2, false);

        // Each device records command 98 as its last command.
        for (BaseDeviceInfo baseDevice : localDevices) {
            baseDevice.setLastCommand((byte) 98);
        }

        for (BaseDeviceInfo baseDevice2 : remoteDevices) {
            baseDevice2.setLastCommand((byte) 98);
        }

    }

    /**
     * Stopping always goes through closeMic, which copes with no bound service.
     */
    private void toggleRecording(boolean start) {
        if (start) {
            checkRecordPermission();
        } else {
            closeMic();
        }
    }

    @TargetApi(23)
    private void checkRecordPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] strArr = {"android.permission.RECORD_AUDIO"};
            // A result other than 0 means RECORD_AUDIO is not granted; the request uses code 110,
            // which onRequestPermissionsResult checks.
            if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                requestPermissions(strArr, 110);
                return;
            }
        }
        
        startRecording();
    }

    /**
     * Turns on music mode on the current connection, records the host activity kind in
     * micSourceType (1 for the bulb tab, 2 for the RGB tab) and binds RecordService; audio starts
     * once onServiceConnected registers the callback.
     */
    private void startRecording() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(true);
        }

        Intent intent = new Intent(this.activity, RecordService.class);
        if (serviceConnection == null) {
            serviceConnection = new RecordServiceConnection();
        }

        if (this.activity instanceof ActivityTabForBulb) {
            App.getInstance().micSourceType = 1;
        } else if (this.activity instanceof ActivityTabForRGB) {
            App.getInstance().micSourceType = 2;
        }

        // A flag of 1 is Context.BIND_AUTO_CREATE, so binding also creates the service.
        this.getTabActivity().bindService(intent, serviceConnection, 1);
    }

    /**
     * Resends the current settings after the usual delay and starts or stops recording to match
     * the microphone source and playback state.
     */
    private void play() {
        scheduleSend();
        boolean appMic = appMicActive;
        boolean playing = this.playing;

        if (appMic && playing) {
            toggleRecording(true);
        } else {
            toggleRecording(false);
        }
    }

    /**
     * The microphone records only when the phone source is selected and playback is now on; every
     * other case closes it.
     */
    private void togglePlay() {
        playing = !playing;
        playButton.setImageResource(playing ? R.drawable.play : R.drawable.stop);
        scheduleSend();
        boolean recording = appMicActive && playing;
        toggleRecording(recording);
    }

    /**
     * Turns off music mode, drops the binder, re-enables the activity's automatic query and
     * unbinds; the LEDs are blanked 50 ms later.
     */
    private void closeMic() {
        AppLog.log("FragmentMic close");
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().changeMusicMode(false);
        }

        if (recordBinder != null) {
            recordBinder = null;
        }

        if (this.getTabActivity() != null) {
            this.getTabActivity().setAutoStopQuery(true);
            if (serviceConnection != null) {
                this.getTabActivity().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }

        App.getHandler().postDelayed(() -> {
            clearLeds();
        }, 50);
    }

    /**
     * Does nothing when no device is online; both paths show a loading indicator, and errors
     * dismiss it and fall back to restoreState.
     */
    private void requestState() {
        Log.i(TAG, "getState: ");
        Ctrl_Mini_RGB_Mic_0x08 ctrlMiniRgbMic0x08 = (Ctrl_Mini_RGB_Mic_0x08) getTabActivity().findFirstOnlineDevice();
        if (ctrlMiniRgbMic0x08 == null) {
            return;
        }

        Observable responseHandler;
        Consumer<Object> observer;
        Consumer<? super Throwable> errorHandler;

        if (ctrlMiniRgbMic0x08.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            this.getTabActivity().showLoading();
            byte[] hexRequest = ProtocolCodec.buildStateQuery(true, this.multiDeviceMode);

            String deviceId = ctrlMiniRgbMic0x08.getMacAddress();
            // The request code is sent as an unsigned int, 66 in multi-device mode and 5
            // otherwise.
            byte cmdFlag = this.multiDeviceMode ? (byte)0x42 : (byte)0x05;
            responseHandler = ServerApi.sendHexRequest(deviceId, hexRequest, cmdFlag & 255);
            observer = str -> this.handleRemoteResponse((String) str);

            errorHandler = new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException requestErrorException) {
                    MicFragment.this.getTabActivity().dismissLoading();
                    MicFragment.this.restoreState();
                }
            };
        } else {
            this.getTabActivity().showLoading();
            responseHandler = ApiRequest.call(Observable.create(emitter -> this.fetchDeviceState(emitter)));

            observer = this::handleResponse;
            errorHandler = this::onRequestError;
        }

        responseHandler.subscribe(observer, errorHandler);
    }

    /**
     * Used when the device state cannot be read: it resends the last known mode in multi-device
     * mode and restarts playback if it was on.
     */
    private void restoreState() {
        if (this.multiDeviceMode && this.currentMode != -1) {
            changeMode(this.currentMode);
        }

        if (this.playing) {
            play();
        }
    }

    /**
     * Every send waits 500 ms on the shared handler; each call posts its own send, so rapid calls
     * each send once.
     */
    private void scheduleSend() {
        App.getHandler().postDelayed(() -> {
            sendMusicData();
        }, 500);
    }

    private void handleAppColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Colors containing any of these channel values are ignored
        if (red == 221 || green == 221 || blue == 221
                || red == 204 || green == 204 || blue == 204
                || red == 187 || green == 187 || blue == 187
                || red == 153 || green == 153 || blue == 153
                || red == 136 || green == 136 || blue == 136
                || red == 86 || green == 86 || blue == 86) {
            return;
        }

        // The callback can outlive the activity, so the send is skipped once getTabActivity
        // returns null.
        if (this.getTabActivity() != null) {
            this.getTabActivity().sendDelay(Color.rgb(red, green, blue));
        }
    }

    /**
     * Updates the icon and label highlight and the note text for the chosen source, sends the
     * settings only when asked, and then starts or stops recording.
     */
    private void setMicSource(boolean appMic, boolean shouldPlay) {
        appMicActive = appMic;
        appMicIcon.setImageResource(appMic ? R.drawable.microphone_blue : R.drawable.microphone_grey);
        deviceMicIcon.setImageResource(appMic ? R.drawable.microphone_grey : R.drawable.microphone_blue);
        appMicLabel.setTextColor(appMic ? -16396299 : Color.GRAY);
        deviceMicLabel.setTextColor(appMic ? Color.GRAY : -16396299);
        noteText.setText(getString(appMic ? R.string.str_app_mic : R.string.str_device_mic));
        if (shouldPlay) {
            scheduleSend();
        }

        toggleRecording(appMic && playing);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 121 is the return from the app settings screen; recording starts only if the
        // permission was granted there.
        if (requestCode == 121 && Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
            startRecording();
        }
    }

    /**
     * Picks a random palette colour and sends it with a value of 20 only for a frame whose
     * brightness is at least 0.5; a NaN brightness also fails these checks.
     */
    private void handleDeviceColor(int color, float brightness) {
    
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
    
        // Colors containing any of these channel values are ignored
        if (red == 221 || green == 221 || blue == 221
                || red == 204 || green == 204 || blue == 204
                || red == 187 || green == 187 || blue == 187
                || red == 153 || green == 153 || blue == 153
                || red == 136 || green == 136 || blue == 136
                || red == 86 || green == 86 || blue == 86) {
            return;
        }

        int colorToSend;

        // An empty palette, possible when a reply has only black entries, sends nothing.
        if (colors.length == 0) {
            return;
        }

        switch (currentMode) {
            case 0: {
                if (!(brightness >= 0.5)) {
                    return;
                }

                int randomColor = colors[new Random().nextInt(colors.length)];
                colorToSend = ColorMath.scaleBrightness(randomColor, brightness);
                break;
            }
            case 1: {
                if (!(brightness >= 0.5)) {
                    return;
                }

                int channel2 = colors[new Random().nextInt(colors.length)];
                colorToSend = ColorMath.scaleBrightness(channel2, brightness);
                break;
            }
            case 2: {
                int channel3 = colors[new Random().nextInt(colors.length)];
                colorToSend = ColorMath.scaleBrightness(channel3, brightness);
                if (!(brightness >= 0.5)) {
                    return;
                }

                break;
            }
            // Strobe sends the palette colour unscaled; modes 0 to 2 scale it by brightness first.
            case 3: {
                colorToSend = colors[new Random().nextInt(colors.length)];

                if (!(brightness >= 0.5)) {
                    return;
                }

                break;
            }
            // With the mode still -1 or out of range, no colour is sent.
            default: {
                return;
            }
        }

        getTabActivity().sendDelayOn(colorToSend, 20);
    }

    /**
     * Reads byte 3 as the unsigned sensitivity; in multi-device mode byte 4 is the mode and bytes
     * 5 to 64 hold 20 RGB triples, so the reply must be at least 65 bytes there.
     */
    private void applyData(byte[] data) {
        byte mode = data[2];
        int sensitivity = data[3] & 255;
        int[] temp = new int[20];
        if (this.multiDeviceMode) {
            int multiMode = data[4] & 255;

            // A mode already chosen in the fragment wins over the device's mode; either way
            // changeMode resends it.
            if (this.currentMode == -1) {
                changeMode(multiMode);
            } else {
                changeMode(this.currentMode);
            }

            int colorIndex = 0;
            for (int i = 0; i < 60; i += 3) {
                int red = data[i + 5] & 255;
                int green = data[i + 6] & 255;
                int blue = data[i + 7] & 255;
                int color = Color.rgb(red, green, blue);

                // Black entries count as unused slots and are dropped, so triples 0 and 2 set and
                // the rest black give a two-colour palette.
                if (color != -16777216) {
                    temp[colorIndex] = color;
                    colorIndex++;
                }
            }

            this.colors = Arrays.copyOfRange(temp, 0, colorIndex);
        }

        // Changing the progress in code also fires onProgressChanged, which passes the value to a
        // bound service.
        correctionSeekBar.setProgress(sensitivity);

        if (playing) {
            play();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.fragmentResumed = true;
    }

    /**
     * Leaving the screen always stops recording and unbinds the service.
     */
    @Override
    public void onPause() {
        this.fragmentResumed = false;
        this.closeMic();
        super.onPause();
    }

    /**
     * Hiding the page closes the microphone; showing it queries the device only once the views
     * exist, and until then onViewCreated makes the query.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        AppLog.log("aaa", "setUserVisibleHint");
        this.userVisible = isVisibleToUser;
        if (!this.userVisible) {
            this.closeMic();
        } else if (this.fragmentResumed) {
            this.requestState();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // A connection still held means recording is active, so the activity's automatic query is
        // turned off.
        if (serviceConnection != null) {
            this.getTabActivity().setAutoStopQuery(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 110) {
            // Position 0 of the results must equal 0 (granted); when it is denied and the system
            // will no longer show a rationale, a dialog offers the app settings screen, which
            // reports back with code 121.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                startRecording();
            } else if (!this.shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                String title = this.getString(R.string.permission_apply);
                String message = this.getString(R.string.apply_permission_message);
                activity.showConfirmDialog(title, message, new ActivityBase.BooleanCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            Uri packageUri = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
                            MicFragment.this.startActivityForResult(intent, 121);
                        }

                    }
                });
            }
        }

    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        initViews(rootView);
        if (this.userVisible) {
            requestState();
        }

        // Set after the first query so a visibility change that comes during setup does not query
        // a second time.
        fragmentResumed = true;
    }
}
