/*
 * Opens four screens with Robolectric and checks each one's presenter. The presenter is read from
 * the screen's private field by reflection, must be of the exact expected class, and must point
 * back to that screen. Two screens then show their first work: the device info screen fills in the
 * firmware text from the cloud, and the ceiling light screen takes its title from the extras or
 * finishes when it is given an unknown MAC.
 */
package com.welrerio.wifi.e9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.activity.BasePresenter;
import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;
import com.welrerio.wifi.activity.CeilingLight.CeilingLightPresenter;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoPresenter;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditPresenter;
import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;
import com.welrerio.wifi.activity.ShareDevice.ShareDevicePresenter;
import com.welrerio.wifi.devicehttp.CloudTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The hand-kept Dagger components: each screen gets the presenter its component builds, bound to
 * that screen, and the presenter does the screen's first work.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentersTest extends CloudTestBase {
    /**
     * MAC bound to the signed-up account. The screens get its device info in their extras.
     */
    private static final String LAMP = "AABBCC000205";

    /**
     * Shared by every screen in the test. It builds the screen from the extras with its class set,
     * runs it through setup, and asserts its presenter before handing the screen back.
     */
    private static <A extends BaseActivity<?>> A open(Class<A> type, Intent extras, Class<? extends BasePresenter<?>> presenterType) {
        // new Intent(extras) copies the caller's intent, so setClass does not change it.
        A screen = Robolectric.buildActivity(type, new Intent(extras).setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        BasePresenter<?> presenter = ReflectionHelpers.getField(screen, "presenter");
        // assertSame on the class means a subclass of the expected presenter would fail.
        assertSame(presenterType, presenter.getClass());
        assertSame(screen, presenter.activity);
        return screen;
    }

    @Test
    public void eachComponentHandsItsScreenAPresenterBoundToIt() throws Exception {
        signUp("ann@example.com", "pw");
        bindDevice(LAMP);
        // The device info is looked up by MAC among the devices loaded from the cloud.
        BaseDeviceInfo lamp = loadCloudDevices(LAMP).findDeviceInfoByMacAddress(LAMP);

        open(ShareDeviceActivity.class, new Intent().putExtra("BaseDeviceInfo", lamp), ShareDevicePresenter.class);
        SceneItem scene = new SceneItem("Evening", AppSettings.getInstance().getUserId());
        open(SceneEditActivity.class, new Intent().putExtra("SceneItem", scene), SceneEditPresenter.class);
        DeviceInfoActivity info = open(DeviceInfoActivity.class, new Intent().putExtra("BaseDeviceInfo", lamp), DeviceInfoPresenter.class);
        TextView module = info.findViewById(R.id.tv_module_info);
        // The module text is filled in after the screen opens, so idleUntil waits for it to
        // appear.
        idleUntil(() -> "33.v9".equals(module.getText().toString())); // firmware 33_09 as the cloud holds it

        CeilingLightActivity light = open(CeilingLightActivity.class, new Intent().putExtra("DEVICE_TITLE", "Hall")
                .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of(LAMP))), CeilingLightPresenter.class);
        assertFalse(light.isFinishing());
        // The title comes from the DEVICE_TITLE extra.
        assertEquals("Hall", light.getTitle().toString());
        // This MAC was never bound, and the screen is still expected to build its presenter before
        // it finishes.
        Activity unknown = open(CeilingLightActivity.class, new Intent()
                .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of("AABBCC000209"))), CeilingLightPresenter.class);
        assertTrue(unknown.isFinishing()); // its presenter knows no such device
    }
}
