package com.welrerio.wifi.activity.CeilingLight;

import com.PIX01.blev2.R;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.e9.component.DaggerCeilingLightComponent;
import com.welrerio.wifi.e9.module.CeilingLightModule;

import java.util.ArrayList;

/**
 * Control screen of ceiling lights, for the devices named by the "GROUP_DEVICE_MAC" extra like
 * the other control screens, titled by "DEVICE_TITLE". The presenter comes from
 * DaggerCeilingLightComponent; it closes the screen when none of the devices is known.
 */
public class CeilingLightActivity extends BaseActivity<CeilingLightPresenter> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ceiling_light;
    }

    @Override
    protected void initData() {
        ArrayList<String> macAddresses = getIntent().getStringArrayListExtra("GROUP_DEVICE_MAC");
        if (macAddresses == null) {
            macAddresses = new ArrayList<>();
        }
        DaggerCeilingLightComponent.builder().setCeilingLightModule(new CeilingLightModule(macAddresses, this)).build().injectMembers(this);
    }

    @Override
    protected void initViews() {
        setTitle(getIntent().getStringExtra("DEVICE_TITLE"));
    }
}
