/*
 * Checks the App singleton and AppSettings. App.getInstance is the application Robolectric
 * created, and settings answer before initialize runs. initialize creates the Flutter engine
 * group, and repeated ensureInitialized calls keep that same group. The settings tests write
 * through the setters, read back through the getters, and read the "AppSettings" shared
 * preferences file directly, which is what a new start of the app reads.
 */
package com.welrerio.wifi.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrerio.wifi.WebService.Models.LoginResponse;

import io.flutter.embedding.engine.FlutterEngineGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsOnceAndSettingsWorkBeforeIt() {
        App app = App.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        // The first screen reads its theme before anything is initialized.
        assertEquals(1, AppSettings.getInstance().getInt("AppTheme", 1));

        app.initialize();
        FlutterEngineGroup engines = app.engineFactory;
        assertNotNull(engines);
        // Two ensureInitialized calls after initialize leave engineFactory the same object, so no
        // second engine group is built.
        app.ensureInitialized();
        app.ensureInitialized();
        assertSame(engines, app.engineFactory);
    }

    @Test
    public void settingsPersist() {
        AppSettings settings = AppSettings.getInstance();
        LoginResponse login = new LoginResponse();
        login.userUniID = "u1";
        login.userEmail = "a@b.c";
        login.serverCode = "EU";
        settings.setLoginResponse(login);
        settings.setToken("t0k");
        settings.putInt("AppTheme", 2);
        settings.putBoolean("SAVE_CCT_ABLE_33_AABB", true);
        settings.saveWifiPassword("Home", "secret");
        // Written under the name plus "RememberWifiPassword" by hand. getPassword("Office")
        // returning it shows that getPassword reads this key, the same one saveWifiPassword fills
        // for "Home".
        settings.putString("Office" + "RememberWifiPassword", "other");

        assertTrue(settings.isRemoteLogin());
        assertEquals("u1", settings.getUserId());
        assertEquals("EU", settings.getServerArea());
        assertEquals("t0k", settings.getToken());
        // The boolean stored under "SAVE_CCT_ABLE_33_" plus "AABB" is what isCctAble("AABB")
        // reads. A MAC with nothing stored gives false.
        assertTrue(settings.isCctAble("AABB"));
        assertFalse(settings.isCctAble("CCDD"));
        assertEquals("secret", settings.getPassword("Home", ""));
        assertEquals("other", settings.getPassword("Office", ""));

        // What a new start of the app reads back.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        assertEquals(2, stored.getInt("AppTheme", 1));
        assertEquals("t0k", stored.getString("AccessToken", ""));
        // The login is stored as JSON under "LoginResponse", so its userUniID field appears as a
        // JSON pair.
        assertTrue(stored.getString("LoginResponse", "").contains("\"userUniID\":\"u1\""));

        settings.setLoginResponse(null);
        settings.setToken("");
        // A null login with an empty token makes isRemoteLogin false, and getUserId falls back to
        // "".
        assertFalse(settings.isRemoteLogin());
        assertNull(settings.getLoginResponse());
        assertEquals("", settings.getUserId());
    }

    @Test
    public void storedAccountNeedsNameAndPassword() {
        AppSettings settings = AppSettings.getInstance();
        settings.putString("AccountUserID", "me@home");
        // With only the user ID stored, no account is bound. Both "AccountUserID" and
        // "AccountUserPwd" must be set.
        assertFalse(settings.hasBoundAccount());
        settings.putString("AccountUserPwd", "pw");
        assertTrue(settings.hasBoundAccount());
        assertEquals("me@home", settings.getUserPhone());
    }
}
