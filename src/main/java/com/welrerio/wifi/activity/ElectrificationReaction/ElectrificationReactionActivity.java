/*
 * Screen for a device's power-on behaviour, offering an always-on choice and a memory mode (value
 * 2) that reveals an extra on/off switch. initData builds the controller from the "BaseDeviceInfo"
 * extra, and onCreate then asks it to read the current setting from the device. That reading comes
 * back through setModeUi and setMemoryModeOn. Each change in the UI is mirrored into the
 * controller at once, and the save row sends the controller's values to the device. A load error
 * shows an alert whose confirmation closes the screen.
 */
package com.welrerio.wifi.activity.ElectrificationReaction;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.BaseActivity;

/**
 * 通电自启
 */
public class ElectrificationReactionActivity extends BaseActivity<ElectrificationReactionController> {


    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.text_save)
    TextView text_save;

    @BindView(R.id.arrow_always_on)
    ImageView arrow_always_on;

    @BindView(R.id.arrow_memory_mode)
    ImageView arrow_memory_mode;

    @BindView(R.id.ll_memory_mode_content)
    LinearLayout ll_memory_mode_content;

    @BindView(R.id.sw_memory_mode_on)
    Switch sw_memory_mode_on;

    private boolean memoryModeChanged = false;
    private void closeOnConfirm(boolean ok) {
        finish();
    }

    private void showAlwaysOnView(){
        arrow_always_on.setVisibility(View.VISIBLE);
        arrow_memory_mode.setVisibility(View.GONE);
        ll_memory_mode_content.setVisibility(View.GONE);
    }

    private void showMemoryModeView(){
        arrow_always_on.setVisibility(View.GONE);
        arrow_memory_mode.setVisibility(View.VISIBLE);
        ll_memory_mode_content.setVisibility(View.VISIBLE);
    }

    // 模式 2 为记忆模式，其余显示为常亮
    protected void setModeUi(int mode){
        // The controller is updated before the views, so a later save sends exactly the value now
        // shown.
        presenter.setMode(mode);
        if (mode == 2){
            showMemoryModeView();
        }else {
            showAlwaysOnView();
        }
    }

    protected void showLoadError(String errInfo){
        showAlert(getString(R.string.setup_ble_load_info_fail_title), errInfo,
                getString(R.string.str_confirm), ok -> closeOnConfirm(ok));
    }

    protected void setMemoryModeOn(boolean memoryModeOn){
        presenter.setMemoryModeOn(memoryModeOn);
        sw_memory_mode_on.setChecked(memoryModeOn);
    }

    @OnClick(R.id.ll_always_on)
    void clickedAlwaysOn(){
        memoryModeChanged = true;
        // Selecting the always-on row stores mode 0.
        setModeUi(0);
    }

    @OnClick(R.id.ll_memory_mode)
    void clickedMemoryMode(){
        memoryModeChanged = true;
        setModeUi(2);
    }

    @OnClick(R.id.ll_memory_mode_on)
    void clickedMemoryMode_on(){
        memoryModeChanged = true;
        // Tapping the row, not the switch, flips the switch's current state; for example, an
        // unchecked switch becomes on and memoryModeOn becomes true.
        setMemoryModeOn(!sw_memory_mode_on.isChecked());
    }

    @OnClick(R.id.sw_memory_mode_on)
    void clickedSW_MemoryMode_on(){
        memoryModeChanged = true;
        // By the time this handler runs the switch has already toggled itself, so its new checked
        // state is read as it is.
        setMemoryModeOn(sw_memory_mode_on.isChecked());
    }

    @OnClick(R.id.text_save)
    void clickedSave(){
        presenter.saveSettings();
        // The change flag is reset as soon as the save starts, before the device confirms.
        memoryModeChanged = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_electrification_reaction;
    }

    @Override
    protected void initData() {
        // The device arrives as a Serializable extra; the controller reads its setting from it and
        // writes changes back to it.
        BaseDeviceInfo basedevice = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        presenter = new ElectrificationReactionController(basedevice, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On success the load's onPostExecute replaces whatever mode and switch state the views
        // are showing.
        presenter.loadSettings();
    }

    @Override
    protected void initViews() {
        // Defaults until the device answers: always-on with the memory switch off.
        setModeUi(0);
        setMemoryModeOn(false);
    }
}
