/*
 * Base screen that inflates a subclass layout, binds its views, runs the subclass setup hooks and
 * makes the toolbar's back arrow close the screen. Subclasses also get dialog helpers (alert,
 * confirm, text input and one loading dialog), toasts, visibility setters and Rx helpers that tie
 * subscriptions to this activity's lifecycle. A request error is shown as an alert titled with its
 * code; after the tap, a 401 code opens the login screen, and in the callback variant any other
 * code passes true to the caller's callback. The loading dialog is the only shared state: each
 * show replaces it and onDestroy dismisses it.
 */
package com.welrerio.wifi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PIX01.blev2.R;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.UserControl.LoadingDialog;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.User.LoginActivity;

import io.reactivex.Observable;

import java.io.File;

/**
 * T is the presenter type; presenter stays null until something sets it, for example
 * PresenterBinder.setPresenter.
 */
public abstract class BaseActivity<T extends BasePresenter> extends RxAppCompatActivity {

    /**
     * Holds at most one loading dialog; showLoadingDialog dismisses the old one first and
     * dismissLoadingDialog clears the field.
     */
    private LoadingDialog loadingDialog;

    protected T presenter;

    private Context context;

    /**
     * Bound by ButterKnife in onCreate, so each subclass layout needs a view with this id, because
     * initToolbar dereferences it.
     */
    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    abstract protected void initData();

    abstract protected void initViews();

    abstract protected int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before binding so the views exist, the hooks run after binding so they
        // can use them, and the toolbar is wired last.
        setContentView(getLayoutId());
        context = this;
        ButterKnife.bind(this);
        initData();
        initViews();
        initToolbar();
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }

    private void initToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow's click finishes this screen.
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
    }

    private void onNavigationClick(View view){
        this.finish();
    }

    private void handleRequestError(RequestErrorException error, boolean result) {
        // Only a 401 code leads on, with a toast of the message and the login screen; any other
        // code ends here.
        if(error.getErrorCode()  == 401){
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            showToast(error.getMessage());
            startActivity(intent);
        }
    }

    private void handleRequestErrorWithCallback(RequestErrorException error, ResultCallback callback, boolean result) {
        // Unlike handleRequestError, a non-401 error reports true to the callback, while a 401
        // error never calls it.
        if(error.getErrorCode()  == 401){
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            showToast(error.getMessage());
            startActivity(intent);
        }
        else {
            if(callback != null){
                callback.onResult(true);
            }
        }
    }

    /**
     * Work runs on the io scheduler and results arrive on the main thread; bindToLifecycle ends
     * the subscription at the matching lifecycle event, so results don't reach a destroyed screen.
     */
    public  <E> Observable<E> applySchedulers(Observable<E> source) {
        return source.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle());
    }

    /**
     * Only ties the stream to the lifecycle and leaves threading to the caller.
     */
    public  <Q> Observable<Q> applyLifecycle(Observable<Q> source) {
        return source.compose(this.bindToLifecycle());
    }

    public void showAlert(String title, String message, String btnText, ActivityBase.BooleanCallback callback) {
        // A null or empty label falls back to the OK string; the dialog can't be cancelled, so its
        // one button is the only way out and always reports true.
        String btnOKText = TextUtils.isEmpty(btnText) ? getString(R.string.str_OK) : btnText;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(btnOKText, (dialog, which) -> {
                    callback.onResult(true);
                })
                .show();
    }

    public interface ResultCallback{
        void onResult(boolean isYes);
    }

    public interface InputCallback{
        void onInput(String content);
    }

    public void showInputDialog(String title, String message, String content, InputCallback callback){
        // The confirm click reads this field and trims it, so "  abc " reaches the callback as
        // "abc"; cancel calls nothing.
        final EditText editText = new EditText(this);
        editText.setText(content);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(R.string.str_confirm, ((dialog, which) -> {
                    String newValue = editText.getText().toString().trim();
                    callback.onInput(newValue);
                }))
                .setNegativeButton(R.string.str_cancel, ((dialog, which) -> {

                })).show();
    }

    public void showConfirmDialog(String title, String message, String btnYes, String btnNo, ResultCallback callback){
        // Null or empty labels fall back to the Yes and No strings; the dialog can't be cancelled,
        // so the callback only hears of a button tap, true for positive and false for negative.
        String btnYesText = TextUtils.isEmpty(btnYes) ? getString(R.string.str_Yes) : btnYes;
        String btnNoText = TextUtils.isEmpty(btnNo) ? getString(R.string.str_No) : btnNo;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btnYesText, (dialog, which) -> {
                    callback.onResult(true);
                })
                .setNegativeButton(btnNoText, (dialog, which) -> {
                    callback.onResult(false);
                })
                .show();
    }

    public void showLoading() {
        showLoadingDialog(R.string.txt_Loading);
    }

    public void showLoadingDialog(int txtTextID) {
        // Dismissing first means a second call can't leave an earlier dialog on screen with
        // nothing holding it.
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(this);
        String txtMsg = getString(txtTextID);
        loadingDialog.setLoadingText(txtMsg);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    public void showRequestError(RequestErrorException error) {
        // The title is the code as text, e.g. 401 becomes "401"; the follow-up runs only once the
        // user taps the button.
        showAlert("" + error.getErrorCode(), error.getMessage(), null, (isYes) -> {
            handleRequestError(error, isYes);
        });
    }

    public void showRequestErrorWithCallback(RequestErrorException error, ResultCallback callback) {
        showAlert("" + error.getErrorCode(), error.getMessage(), null, (isYes) -> {
            handleRequestErrorWithCallback(error, callback, isYes);
        });
    }

    public void showToastRes(int stringID){
        Toast.makeText(this, getString(stringID), Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public Context getContext(){
        return this.context;
    }

    public File getPicturesDirectory() {
        // getExternalFilesDir returns null when shared storage is not available; the screen then
        // shows a message and finishes but still returns null, so callers must check.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            final String noEnvironmentMessage = getString(R.string.scene_no_environment);
            showToast(noEnvironmentMessage);
            finish();
        }
        return dir;
    }


    /**
     * Does nothing when no dialog is held, so repeated calls, such as the one in onDestroy, are
     * harmless.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void setGone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, while setGone removes it.
     */
    public void setInVisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public void setVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
