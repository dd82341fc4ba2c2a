/*
 * Searches the window for a TabLayout tagged "new_design_bottom_tab" once the superclass has built
 * its screen, and registers this activity as its tab listener. Unless isDrawerAllowed is
 * overridden to return true, it also removes the toolbar's navigation icon and locks the drawer
 * closed. When no such tab layout exists, none of this setup runs.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.PIX01.blev2.R;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public abstract class ActivityMainNewDesign extends ActivityMain implements TabLayout.OnTabSelectedListener{

    protected TabLayout tabLayout;

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Depth-first search that returns the first matching TabLayout in child order, or null. A
     * TabLayout with a different tag is still searched further as a ViewGroup.
     */
    private TabLayout findTabLayout(View root){
        if(root instanceof TabLayout){
            if(Objects.equals("new_design_bottom_tab",root.getTag()))
                return (TabLayout) root;
        }
        if(root instanceof ViewGroup){
            ViewGroup grp = (ViewGroup)root;
            for (int a = 0; a < grp.getChildCount(); a++){
                TabLayout t = findTabLayout(grp.getChildAt(a));
                if(t != null){
                    return t;
                }
            }
        }

        return null;
    }

    protected boolean isDrawerAllowed(){
        return false;
    }
    private void setupTabLayout(){
        tabLayout.addOnTabSelectedListener(this);
        // The drawer stays usable only when a subclass allows it. Both the navigation click
        // handler and the icon are cleared, so the toolbar cannot open the drawer.
        if(!isDrawerAllowed()){
            Toolbar toolbar = findViewById(R.id.a_main_toolbar);
            toolbar.setNavigationOnClickListener(null);
            toolbar.setNavigationIcon(null);
            DrawerLayout mDrawerLayout = ((DrawerLayout) findViewById(R.id.a_main_drawer_layout));
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabLayout = findTabLayout(getWindow().getDecorView());
        if(tabLayout != null){
            setupTabLayout();
        }
    }
}
