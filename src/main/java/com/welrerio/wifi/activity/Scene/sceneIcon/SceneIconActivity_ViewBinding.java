/*
 * Looks up the activity's RecyclerView in the inflated layout and assigns it to the activity's
 * field. unbind clears that field again before the base binding unbinds.
 */
package com.welrerio.wifi.activity.Scene.sceneIcon;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.PIX01.blev2.R;
import com.welrerio.wifi.activity.BaseActivity_ViewBinding;

public class SceneIconActivity_ViewBinding extends BaseActivity_ViewBinding {
    private SceneIconActivity target;

    public SceneIconActivity_ViewBinding(SceneIconActivity sceneIconActivity, View view) {
        super(sceneIconActivity, view);
        this.target = sceneIconActivity;
        sceneIconActivity.rv = Utils.findRequiredViewAsType(view, R.id.rv, "field 'rv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SceneIconActivity sceneIconActivity = this.target;
        // Once target is null a second unbind throws, so each binding can be unbound only once.
        if (sceneIconActivity != null) {
            this.target = null;
            sceneIconActivity.rv = null;
            super.unbind();
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
