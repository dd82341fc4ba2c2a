/*
 * Lets the user pick a command type from a spinner, set sliders and text fields, and send one
 * command to the first device of the hosting tab activity. onViewCreated stores that device and
 * then calls setupListeners, which wires every slider to onProgressChanged and wires the spinner
 * and radio group so that each choice enables only the sliders its command reads. onViewClicked
 * reads the spinner position, the checked radio button, the slider progress and the typed delay
 * and duration, builds a byte array with PowerCommandBuilder or ProtocolCodec, and hands it to
 * ConnectionManager. The view fields are filled by ButterKnife in onCreateView and cleared in
 * onDestroyView, so they are only usable between those two calls.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOverDuraion;
import com.welrerio.wifi.COMM.Protocol.PowerCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;

public class FragmentUniteControl extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
    @BindView(R.id.et_darkSecond) EditText etDarkSecond;
    @BindView(R.id.et_delay) EditText etDelay;
    @BindView(R.id.et_duration) EditText etDuration;
    /**
     * The device every command is sent to, assigned once in onViewCreated.
     */
    private BaseDeviceInfo deviceInfo;
    @BindView(R.id.rdbtn1) RadioButton rdbtn1;
    @BindView(R.id.rdbtn2) RadioButton rdbtn2;
    @BindView(R.id.rdbtn3) RadioButton rdbtn3;
    @BindView(R.id.rdbtn4) RadioButton rdbtn4;
    @BindView(R.id.rdbtn5) RadioButton rdbtn5;
    @BindView(R.id.rdbtn6) RadioButton rdbtn6;
    @BindView(R.id.rg_set_type) RadioGroup rgSetType;
    @BindView(R.id.sb_cct) SeekBar sbCct;
    @BindView(R.id.sb_cct_brightness) SeekBar sbCctBrightness;
    @BindView(R.id.sb_h) SeekBar sbH;
    @BindView(R.id.sb_s) SeekBar sbS;
    @BindView(R.id.sb_v) SeekBar sbV;
    @BindView(R.id.sp_control_type) Spinner spControlType;
    /**
     * Handle returned by ButterKnife.bind; unbinding it sets every bound view field back to null.
     */
    private Unbinder unbinder;
    @BindView(R.id.tv_cct) TextView tvCct;
    @BindView(R.id.tv_cct_brightness) TextView tvCctBrightness;
    @BindView(R.id.tv_h) TextView tvH;
    @BindView(R.id.tv_s) TextView tvS;
    @BindView(R.id.tv_v) TextView tvV;
    @BindView(R.id.tv_darkSecond) TextView tv_darkSecond;
    @BindView(R.id.tv_delay) TextView tv_delay;
    @BindView(R.id.tv_duration) TextView tv_duration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unite_control, container, false);
        // Fills the annotated fields from this inflated view and routes the confirm button's click
        // to onViewClicked.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding a second time throws IllegalStateException, so this must run exactly once for
        // each bind in onCreateView.
        unbinder.unbind();
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // One listener serves all five sliders, so the branch is chosen by comparing the slider's
        // identity, and the integer progress is copied into that slider's label; the from-user
        // flag z is ignored.
        if (seekBar == this.sbH) {
            this.tvH.setText(i + "");
        } else if (seekBar == this.sbS) {
            this.tvS.setText(i + "");
        } else if (seekBar == this.sbV) {
            this.tvV.setText(i + "");
        } else if (seekBar == this.sbCct) {
            this.tvCct.setText(i + "");
        } else if (seekBar == this.sbCctBrightness) {
            this.tvCctBrightness.setText(i + "");
        }
    }

    private void setupListeners() {
        this.sbH.setOnSeekBarChangeListener(this);
        this.sbS.setOnSeekBarChangeListener(this);
        this.sbV.setOnSeekBarChangeListener(this);
        this.sbCct.setOnSeekBarChangeListener(this);
        this.sbCctBrightness.setOnSeekBarChangeListener(this);
        this.spControlType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // Starts from a fixed baseline, with all six radio buttons disabled and every
                // slider and both text fields enabled, so the switch below only has to disable
                // what the chosen type ignores; without this reset, controls disabled by an
                // earlier choice would stay disabled.
                FragmentUniteControl.this.rdbtn1.setEnabled(false);
                FragmentUniteControl.this.rdbtn2.setEnabled(false);
                FragmentUniteControl.this.rdbtn3.setEnabled(false);
                FragmentUniteControl.this.rdbtn4.setEnabled(false);
                FragmentUniteControl.this.rdbtn5.setEnabled(false);
                FragmentUniteControl.this.rdbtn6.setEnabled(false);
                FragmentUniteControl.this.sbH.setEnabled(true);
                FragmentUniteControl.this.sbS.setEnabled(true);
                FragmentUniteControl.this.sbV.setEnabled(true);
                FragmentUniteControl.this.sbCct.setEnabled(true);
                FragmentUniteControl.this.sbCctBrightness.setEnabled(true);
                FragmentUniteControl.this.etDuration.setEnabled(true);
                FragmentUniteControl.this.etDelay.setEnabled(true);
                // Position 15 is the blink command: the labels show its ranges (0 to 12.75 s for
                // the delay field, 0 to 255 in 10 ms units for duration), the etDarkSecond field
                // appears and the radio group is hidden; every other position shows the group and
                // the wider ranges that onViewClicked clamps to (65535 and 16777215).
                if (i == 15) {
                    FragmentUniteControl.this.tv_delay.setText("亮的时间(0 ~ 12.75)/s :");
                    FragmentUniteControl.this.tv_duration.setText("过渡时间(0 ~ 255)/10ms :");
                    FragmentUniteControl.this.etDarkSecond.setVisibility(View.VISIBLE);
                    FragmentUniteControl.this.tv_darkSecond.setVisibility(View.VISIBLE);
                    FragmentUniteControl.this.rgSetType.setVisibility(View.GONE);
                } else {
                    FragmentUniteControl.this.tv_delay.setText("触发时间(0 ~ 65535)/s :");
                    FragmentUniteControl.this.tv_duration.setText("过渡时间(0 ~ 16777215)/10ms :");
                    FragmentUniteControl.this.etDarkSecond.setVisibility(View.GONE);
                    FragmentUniteControl.this.tv_darkSecond.setVisibility(View.GONE);
                    FragmentUniteControl.this.rgSetType.setVisibility(View.VISIBLE);
                }
                // For each position, the sliders left enabled are the ones onViewClicked reads for
                // that position, so changing one switch needs the matching change in the other.
                // Example: position 7 keeps sbV and sbCct enabled, and onViewClicked sends value
                // and colorTemp with code 179.
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                        // Radio buttons are enabled only for device types 7 and 37; on other
                        // devices they stay disabled but rdbtn1 is still checked below, so
                        // onViewClicked sends the rdbtn1 form.
                        if (FragmentUniteControl.this.deviceInfo.getDeviceType() == 7 || FragmentUniteControl.this.deviceInfo.getDeviceType() == 37) {
                            FragmentUniteControl.this.rdbtn1.setEnabled(true);
                            FragmentUniteControl.this.rdbtn2.setEnabled(true);
                            FragmentUniteControl.this.rdbtn3.setEnabled(true);
                            FragmentUniteControl.this.rdbtn4.setEnabled(true);
                            FragmentUniteControl.this.rdbtn5.setEnabled(true);
                            FragmentUniteControl.this.rdbtn6.setEnabled(true);
                        }
                        FragmentUniteControl.this.sbH.setEnabled(false);
                        FragmentUniteControl.this.sbS.setEnabled(false);
                        FragmentUniteControl.this.sbCct.setEnabled(false);
                        // Checking rdbtn1 fires the radio group's listener whenever the check
                        // actually changes, and onSetTypeChanged then applies the rdbtn1 slider
                        // set; selecting positions 0 to 2 therefore resets the choice to rdbtn1.
                        FragmentUniteControl.this.rdbtn1.setChecked(true);
                        return;
                    case 3:
                        FragmentUniteControl.this.sbCct.setEnabled(false);
                        FragmentUniteControl.this.sbCctBrightness.setEnabled(false);
                        return;
                    case 4:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Position 4 keeps sbH and sbS because its command sends hue and
                        // saturation, while positions 13 to 16 send no slider values, so all five
                        // sliders end up disabled.
                        if (i == 13 || i == 14 || i == 15 || i == 16) {
                            FragmentUniteControl.this.sbH.setEnabled(false);
                            FragmentUniteControl.this.sbS.setEnabled(false);
                        }
                        FragmentUniteControl.this.sbV.setEnabled(false);
                        FragmentUniteControl.this.sbCct.setEnabled(false);
                        FragmentUniteControl.this.sbCctBrightness.setEnabled(false);
                        return;
                    case 5:
                        FragmentUniteControl.this.sbH.setEnabled(false);
                        FragmentUniteControl.this.sbS.setEnabled(false);
                        FragmentUniteControl.this.sbV.setEnabled(false);
                        return;
                    case 6:
                    case 9:
                    case 10:
                        FragmentUniteControl.this.sbH.setEnabled(false);
                        FragmentUniteControl.this.sbS.setEnabled(false);
                        FragmentUniteControl.this.sbV.setEnabled(false);
                        FragmentUniteControl.this.sbCctBrightness.setEnabled(false);
                        return;
                    case 12:
                        FragmentUniteControl.this.sbV.setEnabled(false);
                        FragmentUniteControl.this.sbCctBrightness.setEnabled(false);
                        return;
                    case 7:
                        FragmentUniteControl.this.sbH.setEnabled(false);
                        FragmentUniteControl.this.sbS.setEnabled(false);
                        FragmentUniteControl.this.sbCctBrightness.setEnabled(false);
                        return;
                    case 8:
                        FragmentUniteControl.this.sbH.setEnabled(false);
                        FragmentUniteControl.this.sbS.setEnabled(false);
                        FragmentUniteControl.this.sbCct.setEnabled(false);
                        FragmentUniteControl.this.sbCctBrightness.setEnabled(false);
                        return;
                    // Position 11 reads every slider, so nothing is disabled; any position past 16
                    // also keeps the baseline.
                    case 11:
                    default:
                        return;
                }
            }

            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.rgSetType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int i) {
                FragmentUniteControl.this.onSetTypeChanged(radioGroup, i);
            }
        });
    }

    /**
     * Re-enables all sliders and then disables those the checked button's command ignores: rdbtn1
     * and rdbtn4 keep sbV and sbCctBrightness, rdbtn2 and rdbtn5 keep only sbV, and rdbtn3 and
     * rdbtn6 keep only sbCctBrightness, matching the arguments onViewClicked passes. An id of -1
     * from a cleared group hits the default branch and leaves every slider enabled.
     */
    private void onSetTypeChanged(RadioGroup radioGroup, int i) {
        this.sbH.setEnabled(true);
        this.sbS.setEnabled(true);
        this.sbV.setEnabled(true);
        this.sbCct.setEnabled(true);
        this.sbCctBrightness.setEnabled(true);
        switch (i) {
            case R.id.rdbtn1:
            case R.id.rdbtn4:
                this.sbH.setEnabled(false);
                this.sbS.setEnabled(false);
                this.sbCct.setEnabled(false);
                return;
            case R.id.rdbtn2:
            case R.id.rdbtn5:
                this.sbH.setEnabled(false);
                this.sbS.setEnabled(false);
                this.sbCct.setEnabled(false);
                this.sbCctBrightness.setEnabled(false);
                return;
            case R.id.rdbtn3:
            case R.id.rdbtn6:
                this.sbH.setEnabled(false);
                this.sbS.setEnabled(false);
                this.sbV.setEnabled(false);
                this.sbCct.setEnabled(false);
                return;
            default:
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @OnClick(R.id.btn_confirm)
    public void onViewClicked() {
        // Default payload of 13 zero bytes, sent unchanged when no branch below assigns one, for
        // example at positions 0 to 2 with no radio button checked.
        byte[] bArr = new byte[13];
        int hue = this.sbH.getProgress();
        int saturation = this.sbS.getProgress();
        int value = this.sbV.getProgress();
        int colorTemp = this.sbCct.getProgress();
        int whiteBrightness = this.sbCctBrightness.getProgress();
        // An empty field counts as 0, and text that is not an integer makes Integer.parseInt throw
        // NumberFormatException, which is not caught here. Only the upper end is clamped, to
        // 16777215 (the largest 24-bit value), so 20000000 is sent as 16777215.
        int enteredDuration = !TextUtils.isEmpty(this.etDuration.getText().toString()) ? Integer.parseInt(this.etDuration.getText().toString()) : 0;
        int duration = enteredDuration > 16777215 ? 16777215 : enteredDuration;
        // The delay is parsed as a float and truncated toward zero, so 2.9 becomes 2, and it is
        // then capped at 65535, the largest 16-bit value.
        int delay = !TextUtils.isEmpty(this.etDelay.getText().toString()) ? (int) Float.parseFloat(this.etDelay.getText().toString()) : 0;
        if (delay > 65535) {
            delay = 65535;
        }
        // The spinner position picks the command code and which slider values are passed; every
        // argument a command does not use is sent as 0.
        switch (this.spControlType.getSelectedItemPosition()) {
            case 0:
            case 1:
            case 2:
                // Positions 0, 1 and 2 send code position + 1 (1, 2 or 3), and the checked radio
                // button picks the fifth argument, 0 to 5 for rdbtn1 to rdbtn6. Example: position
                // 1 with rdbtn3 gives buildUniteCommand(2, 0, 0, 0, 2, whiteBrightness, duration,
                // delay).
                switch (this.rgSetType.getCheckedRadioButtonId()) {
                    case R.id.rdbtn1:
                        bArr = PowerCommandBuilder.buildUniteCommand(this.spControlType.getSelectedItemPosition() + 1, 0, 0, value, 0, whiteBrightness, duration, delay);
                        break;
                    case R.id.rdbtn2:
                        bArr = PowerCommandBuilder.buildUniteCommand(this.spControlType.getSelectedItemPosition() + 1, 0, 0, value, 1, 0, duration, delay);
                        break;
                    case R.id.rdbtn3:
                        bArr = PowerCommandBuilder.buildUniteCommand(this.spControlType.getSelectedItemPosition() + 1, 0, 0, 0, 2, whiteBrightness, duration, delay);
                        break;
                    case R.id.rdbtn4:
                        bArr = PowerCommandBuilder.buildUniteCommand(this.spControlType.getSelectedItemPosition() + 1, 0, 0, value, 3, whiteBrightness, duration, delay);
                        break;
                    case R.id.rdbtn5:
                        bArr = PowerCommandBuilder.buildUniteCommand(this.spControlType.getSelectedItemPosition() + 1, 0, 0, value, 4, 0, duration, delay);
                        break;
                    case R.id.rdbtn6:
                        bArr = PowerCommandBuilder.buildUniteCommand(this.spControlType.getSelectedItemPosition() + 1, 0, 0, 0, 5, whiteBrightness, duration, delay);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                bArr = PowerCommandBuilder.buildUniteCommand(161, hue, saturation, value, 0, 0, duration, delay);
                break;
            case 4:
                bArr = PowerCommandBuilder.buildUniteCommand(162, hue, saturation, 0, 0, 0, duration, delay);
                break;
            case 5:
                bArr = PowerCommandBuilder.buildUniteCommand(177, 0, 0, 0, colorTemp, whiteBrightness, duration, delay);
                break;
            case 6:
                bArr = PowerCommandBuilder.buildUniteCommand(178, 0, 0, 0, colorTemp, 0, duration, delay);
                break;
            case 7:
                bArr = PowerCommandBuilder.buildUniteCommand(179, 0, 0, value, colorTemp, 0, duration, delay);
                break;
            case 8:
                bArr = PowerCommandBuilder.buildUniteCommand(180, 0, 0, value, 0, 0, duration, delay);
                break;
            case 9:
                bArr = PowerCommandBuilder.buildUniteCommand(181, 0, 0, 0, colorTemp, 0, duration, delay);
                break;
            case 10:
                bArr = PowerCommandBuilder.buildUniteCommand(182, 0, 0, 0, colorTemp, 0, duration, delay);
                break;
            case 11:
                bArr = PowerCommandBuilder.buildUniteCommand(193, hue, saturation, value, colorTemp, whiteBrightness, duration, delay);
                break;
            case 12:
                bArr = PowerCommandBuilder.buildUniteCommand(193, hue, saturation, 0, colorTemp, 0, duration, delay);
                break;
            case 13:
                // Positions 13, 14 and 16 take their code from the PowerType enum and send only
                // duration and delay.
                bArr = PowerCommandBuilder.buildUniteCommand(CommandPackagePowerOverDuraion.PowerType.PowerType_PowerON.getValue(), 0, 0, 0, 0, 0, duration, delay);
                break;
            case 14:
                bArr = PowerCommandBuilder.buildUniteCommand(CommandPackagePowerOverDuraion.PowerType.PowerType_PowerOFF.getValue(), 0, 0, 0, 0, 0, duration, delay);
                break;
            case 15:
                // Blink goes through ProtocolCodec instead: it re-reads etDelay as an untruncated
                // float without the 65535 cap, reads etDarkSecond the same way, and divides the
                // clamped duration by 100, so 250 becomes 2.5f.
                bArr = ProtocolCodec.buildBlinkCommand(!TextUtils.isEmpty(this.etDelay.getText().toString()) ? Float.parseFloat(this.etDelay.getText().toString()) : 0.0f, !TextUtils.isEmpty(this.etDarkSecond.getText().toString()) ? Float.parseFloat(this.etDarkSecond.getText().toString()) : 0.0f, (duration * 1.0f) / 100.0f, 5);
                break;
            case 16:
                bArr = PowerCommandBuilder.buildUniteCommand(CommandPackagePowerOverDuraion.PowerType.PowerType_PowerSwitch.getValue(), 0, 0, 0, 0, 0, duration, delay);
                break;
            default:
                break;
        }
        // Sends whichever array was built, through the current ConnectionManager, to the device
        // stored in onViewCreated.
        ConnectionManager.getCurrent().sendDataByDevice(this.deviceInfo, bArr);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Only the first device of the tab activity is controlled; get(0) and the cast require the
        // list to hold at least one BaseDeviceInfo.
        this.deviceInfo = (BaseDeviceInfo) getTabActivity().getDevices().get(0);
        // The toast only reports support, and the controls stay usable either way.
        if (getTabActivity().isUniteCommandSupported()) {
            Toast.makeText(getContext(), "设备支持统一命令", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "设备不支持统一命令", Toast.LENGTH_LONG).show();
        }
        // Listeners are attached only after deviceInfo is set, because the spinner's selection
        // callback reads deviceInfo.getDeviceType() for positions 0 to 2.
        setupListeners();
    }
}
