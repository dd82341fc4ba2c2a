/*
 * Binds the activity's grid, root view and toolbar fields by view id when constructed, failing if
 * a required view is missing; unbind clears them.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

public class ScenesEditActivity_ViewBinding implements Unbinder {
    private ScenesEditActivity target;

    public ScenesEditActivity_ViewBinding(ScenesEditActivity target, View source) {
        this.target = target;

        target.gridView = Utils.findRequiredViewAsType(source, R.id.gv, "field 'gv'", GridView.class);
        target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        ScenesEditActivity target = this.target;
        // target is nulled before the fields are cleared, so a second unbind reaches this
        // exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.gridView = null;
        target.root = null;
        target.toolbar = null;
    }
}
