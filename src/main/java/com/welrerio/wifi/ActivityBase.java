/*
 * Base class for the app's screens, giving them shared dialogs, a loading indicator, toasts,
 * web-page launching and command sending. onCreate stores the activity in the public context field
 * and applies the theme chosen in settings, so subclasses must call it before using either. Most
 * UI helpers return at once when the activity is destroyed or finishing, so nothing is shown for a
 * dead window. At most one loading dialog is held at a time; it is replaced on each show and
 * released by dismissLoading. Commands go two ways: items of one package are written straight to
 * devices through ConnectionManager on a background thread, while items of another are turned into
 * MAC-plus-hex records and sent to the server as one batch.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import common.utils.hex.HexUtil;

import com.PIX01.blev2.R;
import com.google.android.material.snackbar.Snackbar;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.UserControl.LoadingDialog;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.User.LoginActivity;
import welrerio.wifi.library.result.RequestResult;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Holds the current loading dialog; replaced by showLoading/showLoadingWithMessage and set to
     * null by dismissLoading.
     */
    private LoadingDialog loadingDialog;
    private ProgressDialog progressDialog = null;

    /**
     * Null until onCreate runs; the toast helpers showToastResource and showToastMessage depend on
     * it.
     */
    public Context context;

    public interface TextCallback {
        void onTextConfirmed(String text);
    }

    public interface NumberCallback {
        void onNumberConfirmed(int number);
    }

    /**
     * Positive buttons report true, negative buttons false.
     */
    public interface BooleanCallback {
        void onResult(boolean ok);
    }

    public interface ThreeButtonCallback {
        void onPositiveClick();
        void onNegativeClick();
        void onNeutralClick();
    }

    /**
     * Not cancelable, so only the OK button closes it.
     */
    public void showSpannableDialog(String s, SpannableString spannableString) {
        if (isDestroyedOrFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(s)
                .setMessage(spannableString)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showTextDialog(String s, String s1) {
        if (isDestroyedOrFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(s)
                .setMessage(s1)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The single button sits in the negative slot but is labelled OK and always reports true.
     * Because the dialog is not cancelable, that button is the only way to close it.
     */
    public void showDialogWithCallback(String title, String msg, BooleanCallback getResult) {
        if (isDestroyedOrFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getResult.onResult(true);
                    }
                })
                .show();
    }

    /**
     * Like showTextDialog, except the caller decides whether back or an outside touch may close
     * it.
     */
    public void showCancelableDialog(String title, String message, boolean cancelable) {
        if (isDestroyedOrFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", null)
                .show();
    }


    /**
     * Two eye icons toggle between masked and plain text. Cancel closes the dialog without calling
     * the callback.
     */
    public void showPasswordDialog(String title, String msg, String psd, TextCallback getText) {
        if (isDestroyedOrFinishing()) return;

        View v = View.inflate(this, R.layout.dialog_input_password, null);
        EditText edt = v.findViewById(R.id.et_wifi_psd);
        edt.setText(psd);
        ImageView ivHide = v.findViewById(R.id.iv_hide);
        ImageView ivShow = v.findViewById(R.id.iv_show);
        ivHide.setOnClickListener(view -> {
            ivHide.setVisibility(View.GONE);
            ivShow.setVisibility(View.VISIBLE);
            edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        });
        ivShow.setOnClickListener(view -> {
            ivHide.setVisibility(View.VISIBLE);
            ivShow.setVisibility(View.GONE);
            edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        });
        // The starting state depends on the preset: a non-empty password starts masked, while an
        // empty field starts as plain text.
        if (!TextUtils.isEmpty(psd)) {
            ivHide.setVisibility(View.VISIBLE);
            ivShow.setVisibility(View.GONE);
            edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            ivHide.setVisibility(View.GONE);
            ivShow.setVisibility(View.VISIBLE);
            edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setView(v)
                .setPositiveButton(R.string.str_confirm, (dialogInterface, i) -> {
                    // The text is passed untrimmed, so leading or trailing spaces in a password
                    // are kept.
                    String txt = edt.getText().toString();
                    getText.onTextConfirmed(txt);
                })
                .setNegativeButton(R.string.str_cancel, (dialogInterface, i) -> {

                })
                .show();
    }

    /**
     * A plain text field whose confirmed value is trimmed before it reaches the callback; cancel
     * does nothing.
     */
    public void showInputDialog(String title, String msg, String txt, TextCallback getText) {
        if (isDestroyedOrFinishing()) return;

        final EditText input = new EditText(this);
        input.setText(txt);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setView(input)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String txt = input.getText().toString().trim();
                        getText.onTextConfirmed(txt);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    /**
     * Not cancelable, so the callback receives exactly one answer: true for Yes, false for No.
     */
    public void showConfirmDialog(String title, String msg, BooleanCallback getResult) {
        if (isDestroyedOrFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getResult.onResult(true);
                    }
                })
                .setNegativeButton(getString(R.string.str_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getResult.onResult(false);
                    }
                })
                .show();
    }

    /**
     * Same flow as showConfirmDialog, with caller-chosen title and button labels.
     */
    public void showCustomConfirmDialog(String title, String msg,
                                        String okText, String cancelText,
                                        BooleanCallback getResult) {
        if (isDestroyedOrFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getResult.onResult(true);
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getResult.onResult(false);
                    }
                })
                .show();
    }

    public void showLoading() {
        if (isDestroyedOrFinishing()) return;

        // Closes any earlier loading dialog first, so no dialog is left open after its reference
        // has been replaced.
        dismissLoading();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingText(getString(R.string.txt_Loading));
        // Neither touch nor back can close it, so callers must call dismissLoading on both the
        // success and the error path.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void showLoadingWithMessage(String msg) {
        if (isDestroyedOrFinishing()) return;

        dismissLoading();
        loadingDialog = new LoadingDialog(this);
        // A message equal to the default loading text, ignoring case, is shown as blank; any other
        // value, null included, is passed on unchanged.
        if (msg != null && msg.equalsIgnoreCase(getString(R.string.txt_Loading))) {
            loadingDialog.setLoadingText("");
        } else {
            loadingDialog.setLoadingText(msg);
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void showRequestError(RequestErrorException e) {
        if (isDestroyedOrFinishing()) return;
        // The error_code template has "{%@}" replaced by the numeric code, so code 401 puts "401"
        // in the title. Closing the dialog goes on to handleUnauthorized.
        showDialogWithCallback(getString(R.string.error_code).replace("{%@}", e.getErrorCode() + ""),
                e.getMessage(), b -> handleUnauthorized(e, b));
    }

    /**
     * The field only accepts numeric input and keeps the typed value inside min to max while the
     * user types.
     */
    public void showNumberInputDialog(String title, String msg, int init, int min, int max, NumberCallback getNumber) {
        if (isDestroyedOrFinishing()) return;

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(init + "");
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The third count is the number of characters inserted, so deletions never trigger
                // clamping. setText calls this watcher again, but the new value is already in
                // range, so that second pass changes nothing. Example: with min 1 and max 100,
                // typing "150" sets "100"; with min 10, typing the first digit "5" sets "10".
                if (i2 > 0) {
                    int a;
                    try {
                        a = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        // too many digits for an int, so the value is above max
                        input.setText(max + "");
                        return;
                    }
                    // clamp the typed value into [min, max]
                    if (a > max || a < min) {
                        a = a > max ? max : min;
                        input.setText(a + "");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setView(input)
                .setPositiveButton(R.string.str_confirm, (dialogInterface, i) -> {
                    String numText = input.getText().toString().trim();
                    // An empty field closes the dialog without calling the callback.
                    if (TextUtils.isEmpty(numText)) return;
                    int a = Integer.parseInt(numText);
                    getNumber.onNumberConfirmed(a);
                })
                .setNegativeButton(R.string.str_cancel, (dialogInterface, i) -> {
                })
                .show();
    }

    public void showSnackbar(View view, int str) {
        Snackbar.make(view, str, Snackbar.LENGTH_LONG).show();
    }

    public void showSnackbarWithAction(View view, int str, int action, View.OnClickListener listener) {
        if (isDestroyedOrFinishing()) return;
        Snackbar.make(view, str, Snackbar.LENGTH_LONG)
                .setAction(action, listener).show();
    }

    /**
     * Uses the context field, so it only works after onCreate has run; showToastText uses the
     * activity itself instead.
     */
    public void showToastResource(int strRes) {
        if (isDestroyedOrFinishing()) return;
        Toast.makeText(context, strRes, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(String str) {
        if (isDestroyedOrFinishing()) return;
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    public void showToastText(String msg) {
        if (isDestroyedOrFinishing()) return;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void openWebPage(String title, String url) {
        if (isDestroyedOrFinishing()) return;

        // ActivityWeb reads the "Title" and "Url" extras. The intent is built from the application
        // context.
        Intent intent = new Intent(getApplicationContext(), ActivityWeb.class);
        intent.putExtra("Title", title);
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    public void openUrl(String url) {
        if (isDestroyedOrFinishing()) return;
        // Any exception from starting the view intent, for example when no app can handle it, is
        // printed and otherwise ignored.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoading() {
        // Only isDestroyed is checked, so a finishing activity can still close its dialog.
        if (this.isDestroyed()) return;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }

    /**
     * The stored BACKGROUND_MD5 value names a saved bitmap in the app's image directory. An empty
     * value, or a failed load, falls back to the bundled default picture. Alpha comes from
     * BACKGROUND_ALPHA, where the default 255 is fully opaque.
     */
    protected void loadBackground(ImageView background) {
        String bgMD5 = AppSettings.getInstance().getString("BACKGROUND_MD5", "");
        Bitmap bmp = !TextUtils.isEmpty(bgMD5) ? AppSettings.getInstance().loadBitmap(bgMD5, App.getInstance().getImageDir()) : null;
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_a_main);
        }
        background.setImageBitmap(bmp);
        background.setImageAlpha(AppSettings.getInstance().getInt("BACKGROUND_ALPHA", 255));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Theme 3 selects light and 2 selects dark; any other value, including the default 1,
        // selects the default theme. It is applied before a subclass inflates its layout.
        int theme = AppSettings.getInstance().getInt("AppTheme", 1);
        setTheme(theme == 3 ? R.style.ThemeLight
                : theme == 2 ? R.style.ThemeDark : R.style.ThemeDefault);
    }

    public boolean isDestroyedOrFinishing() {
        return this.isDestroyed() || this.isFinishing();
    }

    /**
     * Skips items with null data. Each kept item becomes one record with the device's MAC address
     * and its bytes as hex. Yields an empty list when nothing qualifies.
     */
    private ArrayList<SODataCommandItem> buildCommandItems(CommandPackage pack) {
        ArrayList<SODataCommandItem> list = new ArrayList<>();
        for (CommandPackage.CommandItem item : pack.getDeviceCommandItems()) {
            if (item.data != null) {
                SODataCommandItem i = new SODataCommandItem();
                i.macAddress = item.device.getMacAddress();
                i.hexData = HexUtil.bytesToHex(item.data);
                list.add(i);
            }
        }
        return list;
    }

    /**
     * The button result is ignored. Only code 401 acts, showing the message as a toast and opening
     * the login screen; other codes do nothing more.
     */
    private void handleUnauthorized(RequestErrorException e, boolean b) {
        if (e.getErrorCode() == 401) {
            Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
            this.showToastMessage(e.getMessage());
            this.startActivity(intent);
        }
    }

    /**
     * The server list is built on the calling thread before the task starts. In the background,
     * pack1's items go to devices and then pack2's batch goes to the server; the result is not
     * examined. The callback, which may be null, runs on the UI thread afterwards.
     */
    public void sendCommandsAsync(CommandPackage pack1, CommandPackage pack2, CompletionCallback callback) {
        ArrayList<SODataCommandItem> list = this.buildCommandItems(pack2);

        new AsyncTask<Void, Void, RequestResult<String>>() {
            @Override
            protected RequestResult<String> doInBackground(Void... voids) {
                for (CommandPackage.CommandItem item : pack1.getDeviceCommandItems()) {
                    if (item.data != null) {
                        ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
                    }
                }
                RequestResult<String> request = ServerApi.sendCommandBatchSync(list);

                // Waits 2000 ms when there were server records and 1000 ms otherwise, so with no
                // server records the callback comes about one second after sending.
                long v = list.size() > 0 ? 2000 : 1000;
                try {
                    Thread.sleep(v);
                } catch (InterruptedException ignored) {
                }
                return request;
            }

            @Override
            protected void onPostExecute(RequestResult<String> request) {
                if (callback != null) {
                    callback.onComplete();
                }
                super.onPostExecute(request);
            }
        }.execute();
    }

    public void sendCommandListsAsync(List<CommandPackage> pack1s, List<CommandPackage> pack2s, CompletionCallback callback) {
        // When both lists are empty, the callback runs at once on the calling thread and no task
        // is started.
        if (pack1s.size() == 0 && pack2s.size() == 0) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        ArrayList<SODataCommandItem> list = new ArrayList<>();
        for (CommandPackage pack2 : pack2s) {
            list.addAll(this.buildCommandItems(pack2));
        }

        // Items are flattened with null-data entries included; the background loop skips them.
        // This variant adds no delay after sending.
        ArrayList<CommandPackage.CommandItem> list1 = new ArrayList<>();
        for (CommandPackage pack1 : pack1s) {
            list1.addAll(pack1.getDeviceCommandItems());
        }

        new AsyncTask<Void, Void, RequestResult<String>>() {
            @Override
            protected RequestResult<String> doInBackground(Void... voids) {
                for (CommandPackage.CommandItem item : list1) {
                    if (item.data != null) {
                        ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
                    }
                }
                RequestResult<String> request = ServerApi.sendCommandBatchSync(list);
                return request;
            }

            @Override
            protected void onPostExecute(RequestResult<String> request) {
                if (callback != null) {
                    callback.onComplete();
                }
                super.onPostExecute(request);
            }
        }.execute();
    }

    /**
     * Sends only to the server, with no direct device writes. The callback runs on both success
     * and failure, so it cannot tell them apart, and no error is shown.
     */
    public void sendCommandsViaHttp(CommandPackage pack, CompletionCallback callback) {
        ArrayList<SODataCommandItem> list = this.buildCommandItems(pack);
        ServerApi.sendCommandBatch(list).subscribe(
                result -> {
                    if (callback != null) {
                        callback.onComplete();
                    }
                },
                new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException e) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }
        );
    }

    public void showThreeButtonDialog(String title, String message,
                                      String positiveText, String negativeText, String neutralText,
                                      ThreeButtonCallback callback) {
        if (isDestroyedOrFinishing()) return;

        // Not cancelable, so exactly one of the three callback methods runs; the callback must not
        // be null.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveClick();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNegativeClick();
                    }
                })
                .setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNeutralClick();
                    }
                })
                .show();
    }

    /**
     * Signals only that sending finished; no result or error is passed.
     */
    public interface CompletionCallback {
        void onComplete();
    }
}
