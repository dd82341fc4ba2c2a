/*
 * Binds ChangePasswordActivity's three password fields, toolbar and show-password checkbox from
 * the inflated layout. It wires the confirm and forgot buttons to changePassword and onViewClicked
 * through debouncing listeners, which ignore rapid repeat taps. The two button views are kept only
 * so unbind can remove their listeners. unbind clears all bound fields and throws
 * IllegalStateException if it is called a second time.
 */
package com.welrerio.wifi.activity.User;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

public class ChangePasswordActivity_ViewBinding implements Unbinder {

    private ChangePasswordActivity target;

    private View confirmView;

    private View forgetView;

    public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target, View source) {
        this.target = target;
        target.et_old_password = Utils.findRequiredViewAsType(source, R.id.et_old_password, "field 'et_old_password'",EditText.class);
        target.et_new_password = Utils.findRequiredViewAsType(source, R.id.et_new_password, "field 'et_new_password'", EditText.class);
        target.et_new_password2 = Utils.findRequiredViewAsType(source, R.id.et_new_password2, "field 'et_new_password2'",
                EditText.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.cbShowPwd = Utils.findRequiredViewAsType(source, R.id.cb_show_pwd, "field 'cbShowPwd'", CheckBox.class);
        // btn_confirm has a click method but no field in the activity, so its view is stored only
        // in confirmView.
        View view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'changePassword'");
        confirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.changePassword();
            }
        });
        // btn_forget is bound the same way: it has no field, only the onViewClicked handler, and
        // its view is kept in forgetView.
        view = Utils.findRequiredView(source, R.id.btn_forget, "method 'onViewClicked'");
        forgetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        ChangePasswordActivity view = target;
        // target becomes null after the first unbind, so a second call fails here.
        if (view == null) { throw new IllegalStateException("Bindings already cleared."); }
        target = null;
        view.et_old_password = null;
        view.et_new_password = null;
        view.et_new_password2 = null;
        view.toolbar = null;
        view.cbShowPwd = null;
        // Removing both listeners drops the buttons' references to the activity, which the
        // anonymous listeners hold through target.
        confirmView.setOnClickListener(null);
        confirmView = null;
        forgetView.setOnClickListener(null);
        forgetView = null;
    }
}
