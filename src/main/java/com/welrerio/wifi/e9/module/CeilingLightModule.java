/*
 * Keeps a list of names and the activity passed to its constructor. Each
 * provideCeilingLightPresenter call builds a new CeilingLightPresenter from them; reuse of a
 * single presenter comes only from the DoubleCheck wrapper in DaggerCeilingLightComponent.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;
import com.welrerio.wifi.activity.CeilingLight.CeilingLightPresenter;

import java.util.ArrayList;

public class CeilingLightModule {
    private final ArrayList<String> names;
    private final CeilingLightActivity activity;

    public CeilingLightModule(ArrayList<String> names, CeilingLightActivity activity) {
        this.names = names;
        this.activity = activity;
    }

    public CeilingLightPresenter provideCeilingLightPresenter() {
        return new CeilingLightPresenter(this.activity, this.names);
    }
}
