package com.welrerio.wifi.activity.CeilingLight;

import com.welrerio.wifi.activity.BaseCommandPresenter;

import java.util.ArrayList;

/**
 * Sends the commands of a ceiling light screen to the devices whose MAC addresses it was given;
 * all of the sending is BaseCommandPresenter's.
 */
public class CeilingLightPresenter extends BaseCommandPresenter<CeilingLightActivity> {

    public CeilingLightPresenter(CeilingLightActivity activity, ArrayList<String> macAddresses) {
        super(activity, macAddresses);
    }
}
