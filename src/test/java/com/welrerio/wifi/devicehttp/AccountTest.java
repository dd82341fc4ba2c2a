/*
 * Takes one account through the whole server life cycle using ServerApi calls alone: sign-up,
 * password change and reset, a region move, then cancellation with the mailed verification code.
 * After cancellation a login is expected to fail with error 10031.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudTestBase {

    @Test
    public void anAccountIsMadeSignedInMovedAndCancelled() throws Exception {
        signUp("ann@example.com", "pw1");
        assertFalse(AppSettings.getInstance().getToken().isEmpty());
        assertEquals("ann@example.com", AppSettings.getInstance().getString("AccountUserID", ""));

        // The password change needs the session that signUp stored.
        assertTrue(await(ServerApi.updatePassword("pw1", "pw2")));
        assertTrue(await(ServerApi.forgetPassword("ann@example.com")));
        assertTrue(await(ServerApi.changeServer("EU")));
        List<Nation> nations = await(ServerApi.loadNations());
        // After the move, the server's list of nations starts with EU.
        assertEquals("EU", nations.get(0).serverCode);

        // Cancelling takes the code the server mailed after verifyUserCode.
        assertTrue(await(ServerApi.verifyUserCode(AppSettings.getInstance().getLoginResponse().userName)));
        assertTrue(await(ServerApi.cancelUser(server.getVerifyCode("ann@example.com"))));
        // Signing in to a cancelled account has to fail; if the login returns, the test fails.
        try {
            await(ServerApi.login("ann@example.com", "pw2", ""));
            throw new AssertionError("a cancelled account signed in");
        } catch (RequestErrorException e) {
            assertEquals(10031, e.getErrorCode());
        }
    }
}
