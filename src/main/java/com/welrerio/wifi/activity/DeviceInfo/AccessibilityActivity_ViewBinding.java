/*
 * Wires AccessibilityActivity's view fields, and its CCT row click, to views found under the given
 * root, and clears them again on unbind. Each lookup uses a required-view helper, so a missing id
 * or a wrong type fails here in the constructor rather than later in the activity.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

public class AccessibilityActivity_ViewBinding implements Unbinder {
    private AccessibilityActivity target;

    /**
     * Held so unbind can detach the click listener installed here.
     */
    private View llCctView;

    
    public AccessibilityActivity_ViewBinding(AccessibilityActivity target, View source) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
        target.tv_cct_status = Utils.findRequiredViewAsType(source, R.id.tv_cct_status, "field 'tv_cct_status'", TextView.class);
        target.tv_cct_tips = Utils.findRequiredViewAsType(source, R.id.tv_cct_tips, "field 'tv_cct_tips'", TextView.class);
        target.rootView = Utils.findRequiredView(source, R.id.ll_root, "field 'rootView'");
        target.ll_all_assist = Utils.findRequiredViewAsType(source, R.id.ll_all_assist, "field 'll_all_assist'", LinearLayout.class);
        target.ll_all_cct = Utils.findRequiredViewAsType(source, R.id.ll_all_cct, "field 'll_all_cct'", LinearLayout.class);
        target.sc_assist = Utils.findRequiredViewAsType(source, R.id.sc_assist, "field 'sc_assist'", SwitchCompat.class);
        View view = Utils.findRequiredView(source, R.id.ll_cct, "method 'setCCT'");
        this.llCctView = view;
        // The debouncing listener forwards taps to setCCT while filtering out rapid repeated
        // clicks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setCCT();
            }
        });
    }

    @Override
    public void unbind() {
        AccessibilityActivity target = this.target;
        // unbind may run only once; a second call finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.tv_name = null;
        target.tv_cct_status = null;
        target.tv_cct_tips = null;
        target.rootView = null;
        target.ll_all_assist = null;
        target.ll_all_cct = null;
        target.sc_assist = null;

        // Removing the listener drops the anonymous class's reference to the activity.
        this.llCctView.setOnClickListener(null);
        this.llCctView = null;
    }
}
