/*
 * Shows and edits the access-point settings of the first device module known to ConnectionManager,
 * and talks to it by IP address through ATCommandService. Each device call runs on an AsyncTask,
 * with a loading indicator shown before it and dismissed in onPostExecute; result code 0 counts as
 * success. Loaded settings are kept in apSettings, which the change dialog needs. A successful
 * save updates apSettings in place and then offers a restart. A factory reset or restart that
 * succeeds shows an 18-step progress dialog and then closes the activity.
 */
package com.welrerio.wifi;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.UserControl.ApSettingDialog;
import com.welrerio.wifi.timer.ProgressTask;
import welrerio.wifi.library.result.Result2;
import welrerio.wifi.library.command.ATCommandService;

import java.util.ArrayList;

public class ActivitySettingAp extends ActivityBase implements View.OnClickListener {

    /**
     * Null until the first load succeeds. showApChangeDialog does nothing while it is null.
     */
    ATCommandService.ApInfo apSettings;
    private TextView ssidText;
    private TextView macText;
    private TextView ipText;
    private TextView securityText;

    /**
     * Set in onCreate from the first device module. Every background task reads its IP address.
     */
    BaseDeviceInfo deviceInfo;
    private View rootLayout;

    /**
     * IP, MAC and firmware version come from the device, while SSID and password come from the AP
     * info. An encryption of NONE, in any letter case, shows the none label instead of the
     * password.
     */
    private void displayApInfo(ATCommandService.ApInfo apInfo){
        this.ipText.setText("IP: "+this.deviceInfo.getIpAddress());
        this.macText.setText("MAC: "+this.deviceInfo.getMacAddress() + ", v" + this.deviceInfo.getFirmwareVersion());
        this.ssidText.setText("SSID: "+apInfo.ssid);
        if(apInfo.encryption.equalsIgnoreCase("NONE"))
            this.securityText.setText(this.getString(R.string.setup_input_password)+": "+getString(R.string.srt_none));
        else
            this.securityText.setText(this.getString(R.string.setup_input_password)+": "+apInfo.password);
    }

    private void loadApSettings(){
        showLoadingWithMessage(getString(R.string.txt_Loading));
        // The query variant is chosen on the worker thread from the device's useAlternateApQuery
        // flag.
        AsyncTask<String,Void,Result2<ATCommandService.ApInfo>> task = new AsyncTask<String, Void, Result2<ATCommandService.ApInfo>>() {
            @Override
            protected Result2<ATCommandService.ApInfo> doInBackground(String... strings) {
                String address = strings[0];
                if(deviceInfo.useAlternateApQuery()){
                    return ATCommandService.queryApInfoAlternate(address);
                }else
                    return ATCommandService.queryApInfo(address,false);
            }

            @Override
            protected void onPostExecute(Result2<ATCommandService.ApInfo> result) {
                dismissLoading();
                if (result.getCode() == 0) {
                    apSettings = result.getData();
                    displayApInfo(apSettings);
                } else {
                    // On failure the user can retry, which runs the whole load again with a new
                    // task. Declining closes the activity, since there is nothing to show.
                    showConfirmDialog(getString(R.string.java_Cannot_load_settings),
                            getString(R.string.java_Do_you_want_try_again),
                            new BooleanCallback() {
                                @Override
                                public void onResult(boolean isOk) {
                                    if (isOk)
                                        loadApSettings();
                                    else
                                        finish();
                                }
                            });
                }
            }
        };
        task.execute(this.deviceInfo.getIpAddress());
    }

    private void resetToDefault(){
        showLoadingWithMessage(getString(R.string.txt_Loading));
        AsyncTask<String,Void,Result2<Boolean>> task = new AsyncTask<String, Void, Result2<Boolean>>() {
            @Override
            protected Result2<Boolean> doInBackground(String... strings) {
                return ATCommandService.loadFactoryDefaults(strings[0]);
            }

            @Override
            protected void onPostExecute(Result2<Boolean> result) {
                dismissLoading();
                if(result.getCode() == 0) {
                    // Success leads to the timed progress dialog, which finishes the activity when
                    // done. Failure only shows a toast and leaves the screen open.
                    showResetProgress();
                }else
                    Toast.makeText(ActivitySettingAp.this.context, R.string.java_SetDef_failed_try_again, Toast.LENGTH_SHORT).show();
                super.onPostExecute(result);
            }
        };
        task.execute(this.deviceInfo.getIpAddress());
    }
    private void restartDevice(){
        showLoadingWithMessage(getString(R.string.txt_Loading));
        AsyncTask<String,Void,Result2<Boolean>> task = new AsyncTask<String, Void, Result2<Boolean>>() {
            @Override
            protected Result2<Boolean> doInBackground(String... strings) {
                return ATCommandService.restart(strings[0]);
            }

            @Override
            protected void onPostExecute(Result2<Boolean> result) {
                dismissLoading();
                if(result.getCode() == 0) {
                    showResetProgress();
                }else
                    Toast.makeText(context, getString(R.string.java_Restart_failed_try_again), Toast.LENGTH_SHORT).show();
            }
        };
        task.execute(this.deviceInfo.getIpAddress());
    }
    /**
     * A non-cancellable progress dialog over 18 steps, driven by ProgressTask. A fraction d maps
     * to (int)(d*18), so d = 0.5 shows 9 and d = 0.99 still shows 17. When the task finishes, the
     * dialog is dismissed and the activity is closed.
     */
    private void showResetProgress(){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.java_reseting_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(18);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ProgressTask progressTask = new ProgressTask();
        progressTask.setListener(new ProgressTask.ProgressListener() {
            @Override
            public void onProgress(ProgressTask task, double d) {
                int progress = (int)(d*18);
                progressDialog.setProgress(progress);
            }

            @Override
            public void onFinish(ProgressTask task) {
                progressDialog.dismiss();
                ActivitySettingAp.this.finish();
            }
        });
        progressTask.start();
    }
    /**
     * Only a positive answer restarts the device. Declining leaves the activity open.
     */
    private void confirmRestart(String message){
        showConfirmDialog(getString(R.string.java_Confirm_restart_device),message, new BooleanCallback() {
            @Override
            public void onResult(boolean isOk) {
                if(isOk){
                    restartDevice();
                }
            }
        });
    }
    private void initViews() {
        this.rootLayout = findViewById(R.id.root_layout);
        this.ssidText = findViewById(R.id.a_setting_ap_tvSSID);
        this.macText = findViewById(R.id.a_setting_ap_tvMAC);
        this.ipText = findViewById(R.id.a_setting_ap_tvIP);
        this.securityText = findViewById(R.id.a_setting_ap_tvSecurity);
        findViewById(R.id.a_setting_ap_btnLoadDefault).setOnClickListener(this);
        findViewById(R.id.a_setting_ap_btnAPChange).setOnClickListener(this);
    }

    private void showApChangeDialog(){
        if(this.apSettings == null)
            return;
        // The dialog is filled from apSettings. Its save callback receives only the SSID suffix,
        // the security choice and the password.
        ApSettingDialog dialog = new ApSettingDialog(context) {
            @Override
            public void onSave(String suffix, boolean security, String password) {
                saveApSettings(suffix,security,password);
            }
        };
        dialog.setApInfo(this.apSettings);
        dialog.show(rootLayout);
    }
    /**
     * The SSID sent is a fixed prefix plus the suffix, so a suffix of 01 yields the prefix
     * followed by 01.
     */
    public void saveApSettings(String suffix,boolean security,String password){
        showLoadingWithMessage(getString(R.string.txt_Loading));
        AsyncTask<String,Void,Result2<Boolean>> task = new AsyncTask<String, Void, Result2<Boolean>>() {
            @Override
            protected Result2<Boolean> doInBackground(String... strings) {
                return ATCommandService.setApInfo(strings[0],"LEDnet"+suffix,security,password);
            }

            @Override
            protected void onPostExecute(Result2<Boolean> result) {
                dismissLoading();
                // Once the device accepts the change, the local copy is updated to match instead
                // of being reloaded. No security stores OPEN with empty encryption, and security
                // stores WPA2PSK with AES. The screen is then refreshed and a restart is offered.
                if (result.getCode() == 0) {
                    apSettings.ssid = "LEDnet" + suffix;
                    if(!security){
                        apSettings.security = "OPEN";
                        apSettings.encryption = "";
                    }else{
                        apSettings.security = "WPA2PSK";
                        apSettings.encryption = "AES";
                    }
                    apSettings.password = password;
                    displayApInfo(apSettings);
                    confirmRestart(getString(R.string.java_ModifySuccessfuly_Restarted));
                } else {
                    Toast.makeText(context, R.string.java_not_save_try_again, Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute(this.deviceInfo.getIpAddress());
    }
    @Override
    public void onClick(View view) {
        // Only the change and factory-default buttons are registered in initViews. The factory
        // reset runs only after the user confirms.
        switch (view.getId()) {
            case R.id.a_setting_ap_btnAPChange:
                showApChangeDialog();
                break;
            case R.id.a_setting_ap_btnLoadDefault:
                showConfirmDialog("",getString(R.string.java_Confirm_to_load_factory),new BooleanCallback() {
                    @Override
                    public void onResult(boolean isOk) {
                        if(isOk){
                            resetToDefault();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting_ap);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();

        // The first module is used. If the list is empty or its first entry is null, the activity
        // shows a toast and closes without loading.
        ArrayList<BaseDeviceInfo> deviceInfos = ConnectionManager.getCurrent().getAllDeviceModules();
        if(deviceInfos.size()> 0 && (deviceInfo = deviceInfos.get(0)) != null){
            // Loading starts 200 ms later on the app's handler rather than directly inside
            // onCreate.
            App.getHandler().postDelayed(()->loadApSettings(),200);
        }else{
           showToastResource(R.string.LIST_no_device);
           finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items to the options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes the activity.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
