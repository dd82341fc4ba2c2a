/*
 * Connects ElectrificationReactionActivity's annotated fields and click methods to views in its
 * layout. The constructor looks up each required view in the source view, casts it to the field's
 * type and stores it on the target. It also attaches debouncing click listeners that forward to
 * the matching handler methods. The views that have listeners are also kept here so that unbind
 * can detach them. unbind works only once: it clears the target's view fields and listeners and
 * then defers to the base binding, and a second call throws.
 */
package com.welrerio.wifi.activity.ElectrificationReaction;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;
import com.welrerio.wifi.activity.BaseActivity_ViewBinding;

public class ElectrificationReactionActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * The activity being bound; unbind sets it to null, which marks the binding as cleared.
     */
    private ElectrificationReactionActivity target;
    /**
     * Views kept only so their listeners can be removed in unbind; the three row views are stored
     * nowhere else.
     */
    private View viewTextSave;
    private View viewSwMemoryModeOn;
    private View viewAlwaysOn;
    private View viewMemoryMode;
    private View viewMemoryModeOn;

    // 绑定控件并设置点击事件
    public ElectrificationReactionActivity_ViewBinding(final ElectrificationReactionActivity target, View source) {
        // The base binding handles the views that the parent activity declares.
        super(target, source);
        this.target = target;

        // A missing id or a view of another type makes the lookup fail with this descriptive text,
        // so a layout without these views breaks at bind time.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        View view_clickedSave = Utils.findRequiredView(source, R.id.text_save, "field 'text_save' and method 'clickedSave'");
        // The same view is both a field and a click source, so it is looked up once and then cast.
        target.text_save = Utils.castView(view_clickedSave, R.id.text_save, "field 'text_save'", TextView.class);
        this.viewTextSave = view_clickedSave;
        // The debouncing listener suppresses rapid repeated clicks, so a quick double tap on save
        // should start a single save.
        view_clickedSave.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickedSave();
            }
        });
        target.arrow_always_on = Utils.findRequiredViewAsType(source, R.id.arrow_always_on, "field 'arrow_always_on'", ImageView.class);
        target.arrow_memory_mode = Utils.findRequiredViewAsType(source, R.id.arrow_memory_mode, "field 'arrow_memory_mode'", ImageView.class);
        target.ll_memory_mode_content = Utils.findRequiredViewAsType(source, R.id.ll_memory_mode_content, "field 'll_memory_mode_content'", LinearLayout.class);
        View view_clickedSW_MemoryMode_on = Utils.findRequiredView(source, R.id.sw_memory_mode_on, "field 'sw_memory_mode_on' and method 'clickedSW_MemoryMode_on'");
        // Clicks on the switch itself go to clickedSW_MemoryMode_on, separate from the row
        // listener bound further down.
        target.sw_memory_mode_on = Utils.castView(view_clickedSW_MemoryMode_on, R.id.sw_memory_mode_on, "field 'sw_memory_mode_on'", Switch.class);
        this.viewSwMemoryModeOn = view_clickedSW_MemoryMode_on;
        view_clickedSW_MemoryMode_on.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickedSW_MemoryMode_on();
            }
        });
        // Row views are bound for clicks only, so the description names just the method and no
        // field receives them.
        View view_clickedAlwaysOn = Utils.findRequiredView(source, R.id.ll_always_on, "method 'clickedAlwaysOn'");
        this.viewAlwaysOn = view_clickedAlwaysOn;
        view_clickedAlwaysOn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickedAlwaysOn();
            }
        });
        View view_clickedMemoryMode = Utils.findRequiredView(source, R.id.ll_memory_mode, "method 'clickedMemoryMode'");
        this.viewMemoryMode = view_clickedMemoryMode;
        view_clickedMemoryMode.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickedMemoryMode();
            }
        });
        View view_clickedMemoryMode_on = Utils.findRequiredView(source, R.id.ll_memory_mode_on, "method 'clickedMemoryMode_on'");
        this.viewMemoryModeOn = view_clickedMemoryMode_on;
        view_clickedMemoryMode_on.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickedMemoryMode_on();
            }
        });
    }

    @Override
    public void unbind() {
        ElectrificationReactionActivity target = this.target;
        // A null target means unbind has already run; a repeated call throws instead of being
        // ignored.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The target is cleared first, so the guard above catches any later call.
            this.target = null;
            target.toolbar = null;
            target.text_save = null;
            target.arrow_always_on = null;
            target.arrow_memory_mode = null;
            target.ll_memory_mode_content = null;
            target.sw_memory_mode_on = null;
            // Listeners are removed before the references are dropped, so these views can no
            // longer call into the activity.
            this.viewTextSave.setOnClickListener(null);
            this.viewTextSave = null;
            this.viewSwMemoryModeOn.setOnClickListener(null);
            this.viewSwMemoryModeOn = null;
            this.viewAlwaysOn.setOnClickListener(null);
            this.viewAlwaysOn = null;
            this.viewMemoryMode.setOnClickListener(null);
            this.viewMemoryMode = null;
            this.viewMemoryModeOn.setOnClickListener(null);
            this.viewMemoryModeOn = null;
            // The base bindings are released last, after this class's own.
            super.unbind();
        }
    }
}
