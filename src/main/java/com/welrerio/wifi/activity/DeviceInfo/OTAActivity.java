/*
 * Runs a firmware update for one device over the local network and shows progress, success or a
 * coded failure. The server is first asked for a check code. With it, an AT+UPURL command is sent
 * by UDP on an io thread, which then polls the device's version until it matches the new one or
 * until the progress bar, advanced once a second on the main thread, reaches the timeout. On
 * completion the update is reported, and if the module ID changed, the remote function is reset
 * and the module rebound before success is shown. Failures stop the ticking, report to the server
 * and reveal the retry panel.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PIX01.blev2.R;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.welrerio.wifi.ActivityOtherBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOOTACheckCode;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.timer.ProgressTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.util.TimeZone;

import welrerio.wifi.library.SdkLog;
import welrerio.wifi.library.command.ATCommandService;
import welrerio.wifi.library.net.UDPCommunication;
import welrerio.wifi.library.result.Result2;

public class OTAActivity extends ActivityOtherBase {
    @BindView(R.id.sv_fail)
    ScrollView sv_fail;
    @BindView(R.id.tv_error_code)
    TextView tv_error_code;
    @BindView(R.id.tv_fail_more)
    TextView tv_fail_more;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.pb)
    NumberProgressBar pb;

    private ModuleDetailInfo moduleDetail;
    private BaseDeviceInfo deviceInfo;
    private LoginResponse loginResponse;
    private SOOTACheckCode checkResult;
    private String currentModuleId;
    /**
     * Seconds before the update counts as timed out; it is also the progress bar's maximum, so one
     * tick per second fills the bar exactly at the timeout.
     */
    private int timeoutSeconds = 120;//进度条的超时时间
    /**
     * Bound to the main looper, so ticks always run on the UI thread, even when scheduled from the
     * UDP worker.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last failure code; retry re-runs the server check only for -1 and otherwise closes the
     * screen.
     */
    int errorCode = 0;
    /**
     * A single shared instance, so removeCallbacks can cancel whichever tick is pending.
     */
    private Runnable pollRunnable = () -> tickProgress();
    private Disposable otaDisposable;

    @Override
    protected void onDestroy() {
        // Disposing makes the polling loop in runUdpOta stop at its next isDisposed check.
        if (otaDisposable != null) otaDisposable.dispose();
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the screen after the user confirms the cancel prompt.
        showConfirmDialog("", getString(R.string.setup_connect_cancel), (isOK) -> {
            if (isOK) OTAActivity.super.onBackPressed();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//防止自动熄灭屏幕
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((v) -> onCancelClicked(v));//取消升级
        readIntentExtras();//读取外部传进来的数据
        // readIntentExtras may have called finish(), so stop before contacting the server.
        if (isFinishing()) return;
        checkFirmware(moduleDetail);//检查固件信息
    }

    //读取外部传进来的数据
    private void readIntentExtras() {
        loginResponse = AppSettings.getInstance().getLoginResponse();
        if (loginResponse == null) {
            finish();
            return;
        }
        moduleDetail = (ModuleDetailInfo) getIntent().getSerializableExtra("ModuleDetailInfo");

        String mac = getIntent().getStringExtra("macAddress");
        // The device must already be known to the current connection; an unknown device ends the
        // screen.
        deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
        if (deviceInfo == null || moduleDetail == null) {
            finish();
            return;
        }

        currentModuleId = deviceInfo.getModuleInfo().moduleId;
        // Defaults to 120 seconds when the caller passes no "TimeOut" extra.
        timeoutSeconds = getIntent().getIntExtra("TimeOut", 120);

        if (deviceInfo == null) {
            finish();
            return;
        }

        pb.setMax(timeoutSeconds);
    }

    //推进进度条并计时
    private void tickProgress() {
        pb.setProgress(pb.getProgress() + 1);
    
        // Reschedules only while below the timeout, so the chain stops by itself once the bar is
        // full; with 120, it stops after the 120th tick.
        if (pb.getProgress() < timeoutSeconds)//判断是否超过超时时间
            scheduleProgressTick();//安排下次进度条推进时间
        
    }

    @OnClick({R.id.btn_retry})
    void retry() {
        // Only a server check failure (-1) is retried in place; UDP, timeout and device errors
        // close the screen instead.
        if (errorCode == -1) {
            checkFirmware(moduleDetail);
        } else {
            finish();
        }
    }

    int retryCount = 0;

    //检查服务器上的固件升级信息
    private void checkFirmware(ModuleDetailInfo moduleDetail) {
        // Resets the bar and hides any earlier failure, so a retry starts clean.
        pb.setProgress(0);
        sv_fail.setVisibility(View.GONE);//隐藏失败信息

        // A null Observable is handled as the same -1 failure as a request error.
        Observable ota = ServerApi.genCheckCode(moduleDetail);
        if (ota != null) {
            ota.subscribe((Consumer<SOOTACheckCode>) (res) -> onCheckCodeReceived(res), new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException e) {
                    dismissLoading();
                    showFailure(-1, "check code error, " + e.getLocalizedMessage());
                }
            });
        } else {
            dismissLoading();
            showFailure(-1, "check code error");
        }
    }

    private void onCheckCodeReceived(SOOTACheckCode result) {
        dismissLoading();
        // All three fields are needed later: the version for the command and the completion test,
        // the check code for the command, and the module ID for proceedWithOta.
        if (TextUtils.isEmpty(result.firmwareVerStr_New) ||
                TextUtils.isEmpty(result.checkCode) ||
                TextUtils.isEmpty(result.moduleID_New)) {
            showFailure(-1, "check code error");
        } else {
            checkResult = result;
            sendOtaCommand();//发送ota命令一次
        }
    }

    //显示失败
    private void showFailure(int code, String note) {
        this.errorCode = code;
        handler.removeCallbacks(pollRunnable);
        // checkResult is only set after a valid check code, so failures before that point are not
        // reported to the server.
        if (checkResult != null) {
            ServerApi.reportError(checkResult.uniID, code + "," + note);
        }
        SdkLog.log("onFail", "code = " + code + ",note = " + note);

        sv_fail.setVisibility(View.VISIBLE);//显示失败信息
        // Puts the code into the "{%@}" placeholder and appends the note on a new line, for
        // example -2 followed by "ota timeout".
        tv_error_code.setText(getString(R.string.ota_error_title).replace("{%@}", code + "") + "\n" + note);
        tv_fail_more.setText(getString(R.string.ota_error_1).replace("{%Mac}", deviceInfo.getMacAddress()));
    }

    //确认后取消升级并退出界面
    private void onCancelClicked(View cancel) {
        showConfirmDialog("", getString(R.string.setup_connect_cancel), (isOK) -> {
            if (isOK) finish();
        });
    }

    //显示成功
    private void showSuccess() {
        // Stores the new version locally, so the saved device reflects the update.
        deviceInfo.setFirmwareVersion(checkResult.firmwareVerStr_New);//设置版本号为最新版本号
        DeviceManager.saveDevice(deviceInfo, this, true);
        handler.removeCallbacks(pollRunnable);
        // Fills the bar, since success can arrive before the timeout.
        pb.setProgress(timeoutSeconds);
        showDialogWithCallback("", getString(R.string.ota_success), (isOK) -> finishWithSuccess(isOK));
    }

    //开启远程功能失败，上报错误后仍显示升级成功
    private void failOpenRemote(String reason) {
        handler.removeCallbacks(pollRunnable);
        ServerApi.reportError(checkResult.uniID, "-4," + reason);
        showSuccess();//显示成功
    }


    private void finishWithSuccess(boolean isOK) {
        setResult(RESULT_OK);
        finish();
    }

    //远程连接配置信息
    private void openRemoteStep1(ATCommandService.RemoteInfo remoteInfo) {
        new AsyncTask<String, Void, Result2<Boolean>>() {
            @Override
            protected Result2<Boolean> doInBackground(String... params) {
                String ip = params[0];
                // Uses the plain reset only when neither secure flag is set; otherwise it uses the
                // password-based variant.
                return (!deviceInfo.isSecureModule() && !deviceInfo.isSecureFirmware())
                        ? ATCommandService.openRemoteAndReset(ip, deviceInfo.getPassword())
                        : ATCommandService.openRemoteAndResetSecure(ip, deviceInfo.getPassword(), deviceInfo.getModuleInfo().requiresAuth());
            }

            @Override
            protected void onPostExecute(Result2<Boolean> booleanResult2) {
                // Step 2 runs only for result code 0 with a true payload; anything else ends the
                // remote setup.
                if (booleanResult2.getCode() == 0 && booleanResult2.getData()) {
                    openRemoteStep2(remoteInfo);
                } else {
                    failOpenRemote("OpenRemoteFunctionAndReset error");
                }
                super.onPostExecute(booleanResult2);
            }
        }.execute(deviceInfo.getIpAddress());
    }

    //远程连接配置信息
    private void openRemoteStep2(ATCommandService.RemoteInfo remoteInfo) {
        AppLog.debug("openRemoteStep2WaitingToReset");
        ProgressTask progressTask = new ProgressTask();
        progressTask.setListener(new ProgressTask.ProgressListener() {
            @Override
            public void onProgress(ProgressTask setValueTask, double percent) {
            }

            @Override
            public void onFinish(ProgressTask setValueTask) {
                // If the screen is closing by then, the remote setup is abandoned and reported
                // instead of binding.
                if (isFinishing()) failOpenRemote("openRemoteStep2WaitingToReset error");
                else openRemoteStep3(false, remoteInfo);
            }
        });
        progressTask.start(20000);
    }

    private void openRemoteStep3(boolean isRetry, ATCommandService.RemoteInfo remoteInfo) {
        // The first call resets the counter and each retry adds one. On error 40001 it retries at
        // counts 0 and 1 and gives up at 2, so there are three attempts in all.
        retryCount = isRetry ? retryCount + 1 : 0;
        // The loading message is shown once, not again on each retry.
        if (!isRetry) showLoadingWithMessage(getString(R.string.remote_GettingAuth));

        SOModuleItem moduleItem = new SOModuleItem();
        moduleItem.deviceType = deviceInfo.getDeviceType();
        moduleItem.ledVersionNum = deviceInfo.getLedVersionNum();
        moduleItem.moduleID = deviceInfo.getModuleInfo().moduleId;
        moduleItem.macAddress = deviceInfo.getMacAddress();
        moduleItem.deviceName = deviceInfo.getName();
        TimeZone defaultTimeZone = TimeZone.getDefault();
        moduleItem.timeZoneID = defaultTimeZone.getID();
        // Offsets are sent in seconds; a raw offset of 3600000 ms becomes 3600.
        moduleItem.dstOffset = defaultTimeZone.getDSTSavings() / 1000;
        moduleItem.rawOffset = defaultTimeZone.getRawOffset() / 1000;

        // Without remote info, an empty auth key is sent.
        ServerApi.bindModule(moduleItem, remoteInfo != null ? remoteInfo.authKey : "", "OpenRemote").subscribe((res) -> onRemoteOpened(res), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                if (e.getErrorCode() == 40001 && retryCount < 2) {
                    openRemoteStep3(true, remoteInfo);
                } else {
                    dismissLoading();
                    failOpenRemote("openRemoteStep3SaveAuthorizationDeviceAnsy error");
                }
            }
        });


    }

    private void onRemoteOpened(Boolean res) {
        dismissLoading();

        // The returned value is not inspected; any successful response counts.
        ServerApi.resetSocket(checkResult.uniID);
        ConnectionManager.getCurrent().reLoadRemoteDeciceList();
        showSuccess();
    }

    //发送ota命令一次
    private void sendOtaCommand() {
        // The device type is written as two uppercase hex digits (type 10 becomes "0A"), and the
        // line ends with CRLF.
        final String cmd = "AT+UPURL=" + loginResponse.webPathOta +
                "?version=" + checkResult.firmwareVerStr_New +
                "&old=" + moduleDetail.firmwareVer +
                "&type=" + String.format("%02X", deviceInfo.getDeviceType()) +
                "," + checkResult.checkCode +
                "\r\n";

        // The work runs on an io thread and results come back on the main thread; no items are
        // emitted, only an error or completion.
        otaDisposable = Observable.create((emitter) -> runUdpOta(cmd, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((res) -> {
                }, (e) -> {
                    handleOtaError(e);
                }, () -> {
                    proceedWithOta();
                });
    }

    private void runUdpOta(String command, ObservableEmitter emitter) throws Exception {
        UDPCommunication otaUdpComm = new UDPCommunication(deviceInfo.getIpAddress());
        if (!otaUdpComm.open()) {
            emitter.onError(new OtaError(-3, "open udp error"));
            return;
        }
        // Modules that require auth are authenticated on the same UDP channel before the command
        // is sent.
        if (deviceInfo.getModuleInfo().requiresAuth()) ATCommandService.authenticate(otaUdpComm, deviceInfo.getIpAddress());

        String response = "", version_new;
        // This module gets a single send, and any non-null reply is treated as accepted by
        // rewriting it to "+ok="; other modules get up to three sends, stopping at the first
        // non-null reply.
        if (deviceInfo.getModuleInfo().moduleId.equals("AK001-ZJ2145")) {
            try {
                response = otaUdpComm.send(command);
                if (response != null) response = "+ok=";
            } catch (Exception ignored) {
            }
        } else {
            for (byte j = 0; j < 3; j++) {
                try {
                    response = otaUdpComm.send(command);
                    if (response != null) break;
                } catch (Exception ignored) {
                }
            }
        }
        // Without a reply starting with "+ok=", the update never began, so it fails with -5.
        if (response == null || !response.startsWith("+ok=")) {
            try {
                otaUdpComm.close();
            } catch (Exception e) {
            }
            if (!emitter.isDisposed()) emitter.onError(new OtaError(-5, "ota at no response"));
        } else {
            AppLog.info("Ota", "resp = " + response);
            // Ticking starts only once the device has accepted the command, so the timeout counts
            // from here.
            scheduleProgressTick();
            int delay = 15000;//15秒后开始查询版本
            boolean isTimeout = false;
            while (!emitter.isDisposed()) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // Disposal interrupts the sleep; that case leaves the loop quietly, and any
                    // other interrupt becomes an error.
                    if (emitter.isDisposed()) break;
                    throw ie;
                }
                //Sleep后，进度条超过允许的超时时间，说明OTA都没完成
                if (pb.getProgress() >= timeoutSeconds) {
                    isTimeout = true;
                    break;
                } else {
                    String newLVER = null;
                    try {
                        newLVER = otaUdpComm.sendWithTimeout("AT+LVER\r", 3000);
                    } catch (Exception ignored) {
                    }
                    // response starts with "+ok=", so the offset is 4 and this drops the first
                    // four characters of the reply; a length of at least 5 leaves at least one
                    // character, so "+ok=2.1" gives "2.1".
                    if (newLVER != null && newLVER.length() >= 5) {
                        version_new = newLVER.substring(response.indexOf("+ok=") + 4);
                        AppLog.debug("getModuleDeviceInfo:Current = " + newLVER + "," + "New = " + checkResult.firmwareVerStr_New);
                        // Matches when the expected version contains the reported one, not only
                        // when they are equal.
                        if (checkResult.firmwareVerStr_New.contains(version_new)) {
                            emitter.onComplete();
                            try {
                                otaUdpComm.close();
                            } catch (Exception ignored) {
                            }
                            return;
                        }
                    }
                }
                // After the first 15-second wait, queries come 10 seconds apart, so with the
                // default 120 the loop queries at roughly 15, 25 and 35 seconds of progress, and
                // so on.
                delay = 10000;
            }

            try {
                otaUdpComm.close();
            } catch (Exception e1) {
            }

            // When the loop ends through disposal, nothing is emitted.
            if (isTimeout) emitter.onError(new OtaError(-2, "ota timeout"));
        }
    }

    private void handleOtaError(Throwable e) {
        handler.removeCallbacks(pollRunnable);
        // Only OtaError carries a code and a note; any other throwable becomes -3.
        if (e instanceof OtaError) {
            OtaError error = (OtaError) e;
            showFailure(error.errorCode, error.errorNote);
        } else {
            showFailure(-3, "phone error");
        }
    }

    private void proceedWithOta() {
        ServerApi.upgradeSuccess(checkResult.uniID);
        // The new module ID is compared ignoring case. A change triggers the remote setup;
        // otherwise success is shown at once.
        if (!currentModuleId.equalsIgnoreCase(checkResult.moduleID_New)) {
            deviceInfo.setModuleId(checkResult.moduleID_New);
            fetchRemoteInfo();
        } else showSuccess();
    }

    private void fetchRemoteInfo() {
        new AsyncTask<String, Void, Result2<ATCommandService.RemoteInfo>>() {
            @Override
            protected Result2<ATCommandService.RemoteInfo> doInBackground(String... params) {
                String ip = params[0];
                // Picks one of four variants: secure or not, and extended remote info or not; the
                // secure ones also pass the password, the account and the auth flag.
                if (deviceInfo.isSecureModule() || deviceInfo.isSecureFirmware()) return deviceInfo.hasExtendedRemoteInfo() ? ATCommandService.getExtendedRemoteInfoSecure(ip, deviceInfo.getPassword(), deviceInfo.getAccount(), deviceInfo.getModuleInfo().requiresAuth()) : ATCommandService.getRemoteInfoSecure(ip, deviceInfo.getPassword(), deviceInfo.getAccount(), deviceInfo.getModuleInfo().requiresAuth());
                return deviceInfo.hasExtendedRemoteInfo() ? ATCommandService.getExtendedRemoteInfo(ip) : ATCommandService.getRemoteInfo(ip);
            }

            @Override
            protected void onPostExecute(Result2<ATCommandService.RemoteInfo> result) {
                // A non-zero code skips the remote setup and reports -4.
                if (result.getCode() == 0) openRemoteStep1(result.getData());
                else failOpenRemote("get remoteInfo error");
            }
        }.execute(deviceInfo.getIpAddress());
    }

    private void scheduleProgressTick() {
        // Posts one tick a second later; each tick decides whether to post the next.
        handler.postDelayed(pollRunnable, 1000);
    }

    /**
     * Extends Throwable so it can be passed to the emitter's onError and recognised in
     * handleOtaError.
     */
    private class OtaError extends Throwable {
        int errorCode;
        String errorNote;

        public OtaError(int errorCode, String errorNote) {
            this.errorCode = errorCode;
            this.errorNote = errorNote;
        }
    }
}
