/*
 * Assigns the share screen's views from the inflated layout to the activity's fields and routes
 * taps on the share button to goToShareDevice. unbind reverses this: it clears every field,
 * removes the click listener and drops its own references before the base binding unbinds.
 */
package com.welrerio.wifi.activity.ShareDevice;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;
import com.welrerio.wifi.activity.BaseActivity_ViewBinding;

public class ShareDeviceActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * The activity has no field for this button, so the binding keeps it in order to remove the
     * listener on unbind.
     */
    private View shareButton;
    private ShareDeviceActivity target;

    public ShareDeviceActivity_ViewBinding(final ShareDeviceActivity shareDeviceActivity, View view) {
        super(shareDeviceActivity, view);
        this.target = shareDeviceActivity;
        shareDeviceActivity._tvAppearance = Utils.findRequiredViewAsType(view, R.id.a_setting_share_tvAppearance, "field '_tvAppearance'", TextView.class);
        shareDeviceActivity.listview = Utils.findRequiredViewAsType(view, R.id.a_setting_share_listView, "field 'listview'", ListView.class);
        shareDeviceActivity._layoutAppearance = Utils.findRequiredViewAsType(view, R.id.a_setting_share_layoutAppearance, "field '_layoutAppearance'", LinearLayout.class);
        shareDeviceActivity._rootView = Utils.findRequiredViewAsType(view, R.id.root_layout, "field '_rootView'", LinearLayout.class);
        shareDeviceActivity.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        View button = Utils.findRequiredView(view, R.id.a_setting_share_button, "method 'goToShareDevice'");
        this.shareButton = button;
        // DebouncingOnClickListener drops further taps until the current one has been handled, so
        // a quick double tap opens one share dialog rather than two.
        button.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareDeviceActivity.goToShareDevice();
            }
        });
    }

    @Override
    public void unbind() {
        ShareDeviceActivity shareDeviceActivity = this.target;
        // A null target means unbind has already run, so a second call throws instead of passing
        // silently.
        if (shareDeviceActivity != null) {
            this.target = null;
            shareDeviceActivity._tvAppearance = null;
            shareDeviceActivity.listview = null;
            shareDeviceActivity._layoutAppearance = null;
            shareDeviceActivity._rootView = null;
            shareDeviceActivity.toolbar = null;
            // The anonymous listener captures the activity, so it is cleared to stop the button
            // from keeping a reference to the activity.
            this.shareButton.setOnClickListener(null);
            this.shareButton = null;
            super.unbind();
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
