/*
 * Guards tab screens while a background connect runs: when an ActivityTabBase activity starts, a
 * per-activity delegate hooks its toolbar menu and command tab layout. While BleDataSource reports
 * background connecting, menu items other than home show a toast instead of acting, and tab
 * changes show the same toast. Delegates live in a map keyed by activity; a stop only detaches the
 * tab listener so a restart re-adds the same one, and destroy also drops the map entry.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;

import java.util.HashMap;
import java.util.Map;

public class AutoConnectingChecker implements Application.ActivityLifecycleCallbacks {
    static class HookActivityTabBaseDelegate {

        /**
         * Created once per delegate and reused, so stopHook removes exactly the instance startHook
         * added.
         */
        TabLayout.OnTabSelectedListener tabSelectedListener;

        public void startHook(Activity activity) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);

            if (toolbar!=null){
                // While connecting in the background only the home item is handled
                toolbar.setOnMenuItemClickListener(item -> {
                    boolean backgroundConnecting = BleDataSource.getInstance().isBackgroundConnecting();
                    if (item.getItemId() == android.R.id.home || !backgroundConnecting) {
                        activity.onOptionsItemSelected(item);
                    } else {
                        Toast.makeText(activity, R.string.auto_connect_background_connecting, Toast.LENGTH_SHORT)
                                .show();
                    }
                    return true;
                });
            }

            if (tabSelectedListener == null){
                tabSelectedListener = new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Only warns; the tab change itself still goes ahead.
                        if (BleDataSource.getInstance().isBackgroundConnecting()) {
                            Toast.makeText(activity, R.string.auto_connect_background_connecting, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }
                };
            }

            TabLayout tabLayout = activity.findViewById(R.id.a_command_tabLayout);
            // Paired with stopHook on every stop, so the listener is attached only while the
            // activity is started.
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
        }


        public void stopHook(Activity activity) {
            TabLayout tabLayout = activity.findViewById(R.id.a_command_tabLayout);

            if (tabLayout != null && tabSelectedListener != null) {
                tabLayout.removeOnTabSelectedListener(tabSelectedListener);
            }
        }
    }

    /**
     * One delegate per started tab activity; entries leave the map only in onActivityDestroyed.
     */
    Map<Activity,HookActivityTabBaseDelegate> activityTabBaseDelegates = new HashMap<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Other activities get no map entry, so the stop and destroy callbacks find nothing for
        // them.
        if (activity instanceof ActivityTabBase){
            HookActivityTabBaseDelegate activityTabBaseDelegate = activityTabBaseDelegates.get(activity);
            if (activityTabBaseDelegate == null) {
                activityTabBaseDelegate = new HookActivityTabBaseDelegate();
                activityTabBaseDelegates.put(activity,activityTabBaseDelegate);
            }
            activityTabBaseDelegate.startHook(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The entry is kept, so the next start reuses this delegate and its listener.
        HookActivityTabBaseDelegate activityTabBaseDelegate = this.activityTabBaseDelegates.get(activity);
        if (activityTabBaseDelegate!=null) {
            activityTabBaseDelegate.stopHook(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        HookActivityTabBaseDelegate activityTabBaseDelegate = this.activityTabBaseDelegates.get(activity);
        if (activityTabBaseDelegate != null) {
            activityTabBaseDelegate.stopHook(activity);
        }

        // Removing the entry keeps the map from holding the destroyed activity.
        this.activityTabBaseDelegates.remove(activity);
    }
}
