/*
 * Covers the version checks in order: the app check with nothing newer set, then a firmware check
 * for one module before and after the server gets newer firmware. A check code is then generated,
 * and the upgrade is reported back to the server.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SOOTACheckCode;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.WebService.Models.SoAppUpdateDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionsTest extends CloudTestBase {

    @Test
    public void aNewerFirmwareGetsACheckCodeAndItsUpgradeIsReported() throws Exception {
        signUp("ota@example.com", "pw");
        SoAppUpdateDetail app = new SoAppUpdateDetail();
        app.version = "1.0";
        app.fromApp = "PIXIE01";
        app.systemType = "Android";
        assertEquals(0, await(ServerApi.checkAppVersion(app)).status);

        ModuleDetailInfo module = new ModuleDetailInfo();
        // These fields describe a module on firmware "33_09", number 9. The checks below compare
        // them with what the server holds.
        module.deviceType = 0x04;
        module.moduleType = "ZJ2101";
        module.firmwareVer = "33_09";
        module.firmwareVerNum = 9;
        module.ledVersionNum = 9;
        assertFalse(await(ServerApi.checkNewVersion(module)).hasNewVersion);

        // After this call the server offers firmware number 10, which is above the module's 9, so
        // the next check reports a new version.
        server.setNewFirmware("AK001-ZJ2101", "33_0A", 10, 9);
        SOUpdateInfo update = await(ServerApi.checkNewVersion(module));
        assertTrue(update.hasNewVersion);
        assertEquals(10, update.firmwareVerNum_New);
        SOOTACheckCode code = await(ServerApi.genCheckCode(module));
        assertEquals("33_0A", code.firmwareVerStr_New);
        // The code must not be empty, since upgradeSuccess reports by the uniID that comes with
        // it.
        assertFalse(code.checkCode.isEmpty());
        // The report call returns nothing to wait on, so idleUntil polls until the server has
        // recorded it.
        ServerApi.upgradeSuccess(code.uniID);
        idleUntil(() -> server.isUpgradeReported(code.uniID));
    }
}
