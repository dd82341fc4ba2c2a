/*
 * Connects FragmentUniteControl's annotated fields to views found in the inflated layout and
 * routes clicks on the confirm button to onViewClicked. The constructor fills every view field at
 * once; unbind clears them and detaches the click listener. The pair follows ButterKnife's
 * Unbinder contract, so unbind may run only once for each binding.
 */
package com.welrerio.wifi;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

public class FragmentUniteControl_ViewBinding implements Unbinder {
    /**
     * Held only until unbind, which sets it to null to mark the binding as cleared.
     */
    private FragmentUniteControl target;
    /**
     * Kept so that unbind can remove the click listener it installed.
     */
    private View confirmView;

    public FragmentUniteControl_ViewBinding(final FragmentUniteControl target, View source) {
        this.target = target;
        // Each lookup throws if the layout lacks the id or the view has another type, naming the
        // field in the message, so a layout change fails at bind time and not later on first use.
        target.spControlType = Utils.findRequiredViewAsType(source, R.id.sp_control_type, "field 'spControlType'", Spinner.class);
        target.rgSetType = Utils.findRequiredViewAsType(source, R.id.rg_set_type, "field 'rgSetType'", RadioGroup.class);
        target.etDuration = Utils.findRequiredViewAsType(source, R.id.et_duration, "field 'etDuration'", EditText.class);
        target.etDelay = Utils.findRequiredViewAsType(source, R.id.et_delay, "field 'etDelay'", EditText.class);
        target.rdbtn1 = Utils.findRequiredViewAsType(source, R.id.rdbtn1, "field 'rdbtn1'", RadioButton.class);
        target.rdbtn2 = Utils.findRequiredViewAsType(source, R.id.rdbtn2, "field 'rdbtn2'", RadioButton.class);
        target.rdbtn3 = Utils.findRequiredViewAsType(source, R.id.rdbtn3, "field 'rdbtn3'", RadioButton.class);
        target.rdbtn4 = Utils.findRequiredViewAsType(source, R.id.rdbtn4, "field 'rdbtn4'", RadioButton.class);
        target.rdbtn5 = Utils.findRequiredViewAsType(source, R.id.rdbtn5, "field 'rdbtn5'", RadioButton.class);
        target.rdbtn6 = Utils.findRequiredViewAsType(source, R.id.rdbtn6, "field 'rdbtn6'", RadioButton.class);
        target.tvH = Utils.findRequiredViewAsType(source, R.id.tv_h, "field 'tvH'", TextView.class);
        target.sbH = Utils.findRequiredViewAsType(source, R.id.sb_h, "field 'sbH'", SeekBar.class);
        target.tvS = Utils.findRequiredViewAsType(source, R.id.tv_s, "field 'tvS'", TextView.class);
        target.sbS = Utils.findRequiredViewAsType(source, R.id.sb_s, "field 'sbS'", SeekBar.class);
        target.tvV = Utils.findRequiredViewAsType(source, R.id.tv_v, "field 'tvV'", TextView.class);
        target.sbV = Utils.findRequiredViewAsType(source, R.id.sb_v, "field 'sbV'", SeekBar.class);
        target.tvCct = Utils.findRequiredViewAsType(source, R.id.tv_cct, "field 'tvCct'", TextView.class);
        target.sbCct = Utils.findRequiredViewAsType(source, R.id.sb_cct, "field 'sbCct'", SeekBar.class);
        target.tvCctBrightness = Utils.findRequiredViewAsType(source, R.id.tv_cct_brightness, "field 'tvCctBrightness'", TextView.class);
        target.sbCctBrightness = Utils.findRequiredViewAsType(source, R.id.sb_cct_brightness, "field 'sbCctBrightness'", SeekBar.class);
        target.tv_delay = Utils.findRequiredViewAsType(source, R.id.tv_delay, "field 'tv_delay'", TextView.class);
        target.tv_duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tv_duration'", TextView.class);
        target.etDarkSecond = Utils.findRequiredViewAsType(source, R.id.et_darkSecond, "field 'etDarkSecond'", EditText.class);
        target.tv_darkSecond = Utils.findRequiredViewAsType(source, R.id.tv_darkSecond, "field 'tv_darkSecond'", TextView.class);
        // The confirm button gets no field in the fragment; only its click is bound.
        View view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'onViewClicked'");
        this.confirmView = view;
        // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself after
        // the previous one, so a fast double tap calls onViewClicked once and sends one command.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        // The target is set to null before the fields are cleared, so a second call reaches the
        // IllegalStateException below and does not clear twice.
        FragmentUniteControl target = this.target;
        if (target != null) {
            this.target = null;
            target.spControlType = null;
            target.rgSetType = null;
            target.etDuration = null;
            target.etDelay = null;
            target.rdbtn1 = null;
            target.rdbtn2 = null;
            target.rdbtn3 = null;
            target.rdbtn4 = null;
            target.rdbtn5 = null;
            target.rdbtn6 = null;
            target.tvH = null;
            target.sbH = null;
            target.tvS = null;
            target.sbS = null;
            target.tvV = null;
            target.sbV = null;
            target.tvCct = null;
            target.sbCct = null;
            target.tvCctBrightness = null;
            target.sbCctBrightness = null;
            target.tv_delay = null;
            target.tv_duration = null;
            target.etDarkSecond = null;
            target.tv_darkSecond = null;
            // Removing the listener means the button no longer holds the anonymous listener and,
            // through it, the fragment.
            this.confirmView.setOnClickListener(null);
            this.confirmView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
