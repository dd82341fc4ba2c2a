package com.welrerio.wifi;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;

/**
 * Help for a device that cannot be added: what to check on the phone, the router and the device.
 * Opened from the main list and from AddDeviceActivity.
 */
public class ActivityHowToSolveAdd extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_solve_add);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
