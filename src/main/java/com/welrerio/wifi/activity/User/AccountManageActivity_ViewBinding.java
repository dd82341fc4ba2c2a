/*
 * Connects AccountManageActivity's views and click handlers to the inflated layout, and undoes
 * both in unbind. The constructor looks up each required view by id and assigns it to the
 * activity's field. For each clickable view it installs a debouncing listener that calls the
 * matching activity method, and it keeps that view in a field so unbind can detach the listener
 * later. unbind may run only once.
 */
package com.welrerio.wifi.activity.User;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

public class AccountManageActivity_ViewBinding implements Unbinder {
    private AccountManageActivity target;

    private View regionView;
    private View changePasswordView;
    private View deleteAccountView;
    private View logoutView;

    public AccountManageActivity_ViewBinding(AccountManageActivity target, View source) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tv_username = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'tv_username'", TextView.class);
        target.tv_region = Utils.findRequiredViewAsType(source, R.id.tv_region, "field 'tv_region'", TextView.class);
        // ll_region is both a bound field and a click target, so this one lookup serves both. The
        // view is cast for the field and also stored as regionView.
        View view = Utils.findRequiredView(source, R.id.ll_region, "field 'll_region' and method 'changeServer'");
        target.ll_region = Utils.castView(view, R.id.ll_region, "field 'll_region'", LinearLayout.class);
        this.regionView = view;
        // DebouncingOnClickListener ignores rapid repeat taps, so a quick double tap does not open
        // two region screens.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.changeServer();
            }
        });
        // layout_change_password, layout_delete_account and layout_logout have no fields; their
        // views are kept only so their listeners can be removed in unbind.
        view = Utils.findRequiredView(source, R.id.layout_change_password, "method 'changePassword'");
        this.changePasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.changePassword();
            }
        });
        view = Utils.findRequiredView(source, R.id.layout_delete_account, "method 'deleteAccount'");
        this.deleteAccountView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.deleteAccount();
            }
        });
        view = Utils.findRequiredView(source, R.id.layout_logout, "method 'showLogoutDialog'");
        this.logoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showLogoutDialog();
            }
        });
    }

    @Override
    public void unbind() {
        AccountManageActivity view = this.target;
        // target becomes null after the first unbind, so a second call fails here instead of
        // clearing fields twice.
        if (view == null) { throw new IllegalStateException("Bindings already cleared."); }
        this.target = null;
        view.toolbar = null;
        view.tv_username = null;
        view.tv_region = null;
        view.ll_region = null;
        // Removing the listeners drops the views' references to the activity, which the anonymous
        // listeners hold through target.
        this.regionView.setOnClickListener(null);
        this.regionView = null;
        this.changePasswordView.setOnClickListener(null);
        this.changePasswordView = null;
        this.deleteAccountView.setOnClickListener(null);
        this.deleteAccountView = null;
        this.logoutView.setOnClickListener(null);
        this.logoutView = null;
    }
}
