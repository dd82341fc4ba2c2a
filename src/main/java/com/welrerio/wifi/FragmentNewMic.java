/*
 * Listens through a bound RecordService and turns each audio callback into a device command: in
 * white mode the 0..1 brightness becomes a 0..255 level for sendLevel, otherwise the callback
 * colour is scaled by the brightness and passed to sendDelayOn. The play button toggles between
 * startListening and stopListening. startListening checks the record permission, keeps the
 * activity's query running and binds the service. stopListening reverses those steps. Pausing or
 * hiding the tab stops listening.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Record.RecordService;

import common.util.color.ColorMath;

/**
 * Microphone tab that listens with the phone (RecordService) and lights the devices on the LAN
 * or BLE with the sound: white lights (the "white" argument) with a brightness level, colour
 * lights with the service's colour at that brightness. The play button starts and stops
 * listening; leaving the tab stops it. The sensitivity is kept as "MicphoneCorrection", like
 * MicFragment's.
 */
public class FragmentNewMic extends BaseFragment {
    /**
     * Matched in onRequestPermissionsResult so that startListening is retried once recording is
     * granted.
     */
    private static final int REQUEST_RECORD_AUDIO = 110;

    private boolean white;
    /**
     * Lets stopListening skip the unbind when nothing is bound; onPause and setUserVisibleHint may
     * call it repeatedly.
     */
    private boolean playing;
    private ImageView playButton;
    private SeekBar sensitivityBar;
    /**
     * Null until the service connects, and again after stopListening or a disconnect; the seek bar
     * listener checks it before forwarding.
     */
    private RecordService.RecordBinder recordBinder;

    private final RecordService.AudioCallback audioCallback = (color, brightness, data) -> {
        ActivityTabBase tab = getTabActivity();
        // Drops the frame while the fragment has no tab activity to send through.
        if (tab == null) {
            return;
        }
        if (white) {
            // Brightness 0.5 gives Math.round(127.5) = 128; 1.0 gives 255.
            tab.sendLevel(Math.round(brightness * 255), false);
        } else {
            tab.sendDelayOn(ColorMath.scaleBrightness(color, brightness), 20);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recordBinder = (RecordService.RecordBinder) service;
            // The binder starts with the bar's current progress, so a change made before the
            // service connected still applies.
            recordBinder.setCorrection(sensitivityBar.getProgress());
            recordBinder.setAudioCallback(audioCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recordBinder = null;
        }
    };

    public static FragmentNewMic newInstance(boolean white) {
        FragmentNewMic fragment = new FragmentNewMic();
        Bundle args = new Bundle();
        args.putBoolean("white", white);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_mic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults to false when the fragment was created without the newInstance arguments.
        white = getArguments() != null && getArguments().getBoolean("white");
        playButton = view.findViewById(R.id.f_new_mic_ivPlay);
        sensitivityBar = view.findViewById(R.id.f_new_mic_sbSensitivity);
        // -1 means nothing was saved, leaving the bar at its layout default.
        int saved = AppSettings.getInstance().getInt("MicphoneCorrection", -1);
        if (saved != -1) {
            sensitivityBar.setProgress(saved);
        }
        sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (recordBinder != null) {
                    recordBinder.setCorrection(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved once, when the drag ends, rather than on every progress step.
                AppSettings.getInstance().putInt("MicphoneCorrection", seekBar.getProgress());
            }
        });
        playButton.setOnClickListener(v -> {
            if (playing) {
                stopListening();
            } else {
                startListening();
            }
        });
    }

    private void startListening() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns with playing unchanged; the permission result calls startListening again if
            // recording is granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        playing = true;
        playButton.setImageResource(R.drawable.stop);
        // The query keeps running while the tab sends, so the levels are not dropped.
        getTabActivity().setAutoStopQuery(false);
        getTabActivity().bindService(new Intent(getActivity(), RecordService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void stopListening() {
        if (!playing) {
            return;
        }
        playing = false;
        if (playButton != null) {
            playButton.setImageResource(R.drawable.play);
        }
        // Cleared here because a normal unbind does not call onServiceDisconnected, which would
        // otherwise leave the old binder reachable by the seek bar.
        recordBinder = null;
        getTabActivity().setAutoStopQuery(true);
        getTabActivity().unbindService(connection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startListening();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // stopListening needs the tab activity, so it runs only while the fragment is attached.
        if (!isVisibleToUser && getActivity() != null) {
            stopListening();
        }
    }

    @Override
    public void onPause() {
        stopListening();
        super.onPause();
    }
}
