/*
 * The constructor looks up every view in source by id and stores it in the activity's fields, then
 * attaches one debounced click listener to each of the three buttons. unbind undoes this in turn:
 * it nulls the activity's fields, then detaches the listeners through the button views kept here.
 * The binding therefore holds the activity from construction until unbind.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

/**
 * Binds SymphonyColorCalibrationActivity's radios, buttons and toolbar, and routes the three
 * buttons to their click handlers. unbind may run only once.
 */
public class SymphonyColorCalibrationActivity_ViewBinding implements Unbinder {
    private SymphonyColorCalibrationActivity target;

    /**
     * Own references to the button views, because unbind nulls the activity's fields before it
     * detaches the listeners.
     */
    private View prevView;
    private View nextView;
    private View completeView;

    public SymphonyColorCalibrationActivity_ViewBinding(SymphonyColorCalibrationActivity target, View source) {
        this.target = target;
        // The quoted text names the field in the exception thrown when the id is missing from
        // source or the view has another type.
        target.rb_red = Utils.findRequiredViewAsType(source, R.id.rb_red, "field 'rb_red'", RadioButton.class);
        target.rb_green = Utils.findRequiredViewAsType(source, R.id.rb_green, "field 'rb_green'", RadioButton.class);
        target.rb_blue = Utils.findRequiredViewAsType(source, R.id.rb_blue, "field 'rb_blue'", RadioButton.class);
        target.rg_color = Utils.findRequiredViewAsType(source, R.id.rg_color, "field 'rg_color'", RadioGroup.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        // Each button is both a field and a click target, so its view is found once for both.
        View view = Utils.findRequiredView(source, R.id.btn_prev, "field 'btn_prev' and method 'onBtnPrevClick'");
        target.btn_prev = Utils.castView(view, R.id.btn_prev, "field 'btn_prev'", Button.class);
        prevView = view;
        // DebouncingOnClickListener ignores a click that arrives before the previous one has been
        // handled, so a rapid double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The clicked view is passed through to the activity's handler.
                target.onBtnPrevClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_next, "field 'btn_next' and method 'onBtnNextClick'");
        target.btn_next = Utils.castView(view, R.id.btn_next, "field 'btn_next'", Button.class);
        nextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnNextClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_complete, "field 'btn_complete' and method 'onBtnCompleteClick'");
        target.btn_complete = Utils.castView(view, R.id.btn_complete, "field 'btn_complete'", Button.class);
        completeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnCompleteClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // The local copy still reaches the activity's fields after this.target is cleared.
        SymphonyColorCalibrationActivity target = this.target;
        // target is cleared right after this check, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.rb_red = null;
        target.rb_green = null;
        target.rb_blue = null;
        target.rg_color = null;
        target.btn_prev = null;
        target.btn_next = null;
        target.btn_complete = null;
        target.toolbar = null;
        // Each listener captures the activity, so removing it lets the views stop holding the
        // activity.
        prevView.setOnClickListener(null);
        prevView = null;
        nextView.setOnClickListener(null);
        nextView = null;
        completeView.setOnClickListener(null);
        completeView = null;
    }
}
