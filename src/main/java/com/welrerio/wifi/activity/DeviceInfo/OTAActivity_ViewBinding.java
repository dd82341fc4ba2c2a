/*
 * Connects OTAActivity's progress bar, failure panel, labels and toolbar to views under the given
 * root, and routes taps on the retry button to retry(); unbind clears them all again. The
 * required-view lookups fail in the constructor when an id is missing or a view has the wrong
 * type.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;
import com.daimajia.numberprogressbar.NumberProgressBar;

public class OTAActivity_ViewBinding implements Unbinder {
    private OTAActivity target;

    /**
     * Kept so unbind can remove the retry click listener.
     */
    private View btnRetryView;

    
    public OTAActivity_ViewBinding(OTAActivity target, View source) {
        this.target = target;
        target.pb = Utils.findRequiredViewAsType(source, R.id.pb, "field 'pb'", NumberProgressBar.class);
        target.sv_fail = Utils.findRequiredViewAsType(source, R.id.sv_fail, "field 'sv_fail'", ScrollView.class);
        target.tv_error_code = Utils.findRequiredViewAsType(source, R.id.tv_error_code, "field 'tv_error_code'", TextView.class);
        target.tv_fail_more = Utils.findRequiredViewAsType(source, R.id.tv_fail_more, "field 'tv_fail_more'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_retry, "method 'retry'");
        this.btnRetryView = view;
        // The debouncing listener filters rapid repeat taps, so one burst of taps triggers a
        // single retry.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.retry();
            }
        });
    }

    @Override
    public void unbind() {
        OTAActivity target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pb = null;
        target.sv_fail = null;
        target.tv_error_code = null;
        target.tv_fail_more = null;
        target.toolbar = null;

        // Detaching the listener releases the anonymous class's hold on the activity.
        this.btnRetryView.setOnClickListener(null);
        this.btnRetryView = null;
    }
}
