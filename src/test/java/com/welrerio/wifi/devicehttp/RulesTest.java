/*
 * Two checks of error handling: a wrong-password login compared with its string resource, and a
 * request made with a token set by hand without signing in, after which the stored token reads as
 * empty.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ResponseUnwrapper's rules: a server error code reaches the caller as a RequestErrorException with
 * the localized message, and 401 drops the stored token.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends CloudTestBase {

    @Test
    public void aServerErrorCodeArrivesWithItsLocalizedMessage() throws Exception {
        signUp("rae@example.com", "pw");
        // logIn hands back the exception, so its code and message can be checked directly.
        RequestErrorException e = logIn("rae@example.com", "wrong");
        assertEquals(10033, e.getErrorCode());
        assertEquals(App.getInstance().getString(R.string.ERROR_CODE_BAD_PASSWORD), e.getMessage());
    }

    @Test
    public void unauthorizedClearsTheStoredToken() throws Exception {
        // No sign-up has happened, so the server does not know this token.
        AppSettings.getInstance().setToken("expired");
        try {
            await(ServerApi.getUserGroupList());
            // Reached only if the call succeeds. AssertionError is not a RequestErrorException, so
            // the catch below does not swallow it.
            throw new AssertionError("an expired token was accepted");
        } catch (RequestErrorException e) {
            assertEquals(401, e.getErrorCode());
            assertEquals(App.getInstance().getString(R.string.ERROR_CODE_BAD_UNAUTHORIZED), e.getMessage());
        }
        // Runs only after the 401 was caught, and checks that the stored token was emptied.
        assertEquals("", AppSettings.getInstance().getToken());
    }
}
