/*
 * Binds CancelUserActivity's button, tip text, code input and toolbar from the inflated layout.
 * The button's click goes through a debouncing listener to onBtnGetVerifyCodeClicked, which
 * receives the clicked view. unbind clears the fields and the listener, and throws
 * IllegalStateException if it is called a second time.
 */
package com.welrerio.wifi.activity.User;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;
import com.al.open.SplitEditTextView;

public class CancelUserActivity_ViewBinding implements Unbinder {
    private CancelUserActivity target;

    private View verifyCodeView;

    public CancelUserActivity_ViewBinding(CancelUserActivity target, View source) {
        this.target = target;
        // The button is both a field and a click target, so this one lookup serves both. It is
        // cast for the field and kept as verifyCodeView for unbind.
        View view = Utils.findRequiredView(source, R.id.btn_getVerificationCode, "field 'btn_getVerificationCode' and method 'onBtnGetVerifyCodeClicked'");
        target.btn_getVerificationCode = Utils.castView(view, R.id.btn_getVerificationCode, "field 'btn_getVerificationCode'", Button.class);
        this.verifyCodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnGetVerifyCodeClicked(p0);
            }
        });
        target.tv_getVerificationCodeTips = Utils.findRequiredViewAsType(source, R.id.tv_getVerificationCodeTips, "field 'tv_getVerificationCodeTips'",TextView.class);
        target.set_verificationCode = Utils.findRequiredViewAsType(source, R.id.set_verificationCode, "field 'set_verificationCode'",SplitEditTextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        CancelUserActivity view = this.target;
        // target becomes null after the first unbind, so calling it again fails here.
        if (view == null) { throw new IllegalStateException("Bindings already cleared."); }
        this.target = null;
        view.btn_getVerificationCode = null;
        view.tv_getVerificationCodeTips = null;
        view.set_verificationCode = null;
        view.toolbar = null;
        // Removing the listener drops the button's reference to the activity, which the anonymous
        // listener holds through target.
        this.verifyCodeView.setOnClickListener(null);
        this.verifyCodeView = null;
    }
}
