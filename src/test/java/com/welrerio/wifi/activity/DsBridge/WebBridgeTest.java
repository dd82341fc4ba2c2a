/*
 * Drives the web screens of the app by acting as the page side of the DSBridge bridge in a
 * Robolectric WebView, then follows the screens those calls open against a local cloud server.
 * Each test signs an account up (or deliberately leaves none), builds a screen, and reads what it
 * loaded, started or evaluated. Results of child screens are handed back by hand with
 * receiveResult, so the order matters: the child must finish before its result is read. Server
 * state set through the screens is checked with direct ServerApi calls.
 */
package com.welrerio.wifi.activity.DsBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.WebService.Models.AlexaRequest;
import com.welrerio.wifi.activity.DeviceSetup.AddDeviceActivity;
import com.welrerio.wifi.activity.DsBridge.BindToThird.BindToAlexaActivity;
import com.welrerio.wifi.activity.DsBridge.BindToThird.BindToThirdActivity;
import com.welrerio.wifi.activity.DsBridge.BindToThird.OAuthActivity;
import com.welrerio.wifi.activity.DsBridge.BindToThird.OAuthAlexaActivity;
import com.welrerio.wifi.activity.DsBridge.BindToThird.ShowWebActivity;
import com.welrerio.wifi.activity.DsBridge.Feedback.FeedbackActivity;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import hexutil.PasswordEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import wendu.dsbridge.DWebView;

/**
 * The web pages in the DWebView, each played by the test through the page side of the bridge, and
 * the screens they lead to, against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends CloudTestBase {

    /**
     * Every screen tested here keeps its DWebView under the same view id, so this shadow lookup
     * serves all of them.
     */
    private static ShadowWebView page(Activity screen) {
        return shadowOf((DWebView) screen.findViewById(R.id.webview));
    }

    /** The page calls an app method through DSBridge's "_dsbridge" interface. */
    private static JSONObject callFromPage(Activity screen, String method, String data) throws Exception {
        // DSBridge registers a single JavaScript interface named "_dsbridge"; its call method
        // takes the method name and a JSON argument and returns the JSON answer string.
        Object bridge = page(screen).getJavascriptInterface("_dsbridge");
        // The argument is wrapped as {"data": ...} the way the page script sends it, so passing
        // "null" gives a call with no data.
        String answer = ReflectionHelpers.callInstanceMethod(bridge, "call", ClassParameter.from(String.class, method),
                ClassParameter.from(String.class, "{\"data\":" + data + "}"));
        // App methods can post their work to the main thread, so the looper is drained before the
        // caller looks at intents, toasts or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(answer);
    }

    @Test
    public void theThirdPartyPageOpensAlexaAndRefusesIftttWithoutPlayServices() throws Exception {
        signUp("ann@example.com", "pw");
        BindToThirdActivity third = Robolectric.buildActivity(BindToThirdActivity.class).setup().get();
        // The account email reaches the page as a query parameter, with its "@" percent-encoded as
        // %40.
        assertTrue(page(third).getLastLoadedUrl().contains("accountEmail=ann%40example.com&webType=Android"));
        // A code of 0 in the bridge answer means the app accepted the call.
        assertEquals(0, callFromPage(third, "callBackAlexa", "null").getInt("code"));
        assertEquals(BindToAlexaActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        // The answer is not checked here; the refusal shows only as the toast below, because the
        // test environment has no Play services.
        callFromPage(third, "callBackIFTTT", "null");
        assertEquals(third.getString(R.string.not_support_GooglePay), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alexaIsLinkedOnItsWebPageAndUnlinked() throws Exception {
        signUp("ann@example.com", "pw");
        BindToAlexaActivity alexa = Robolectric.buildActivity(BindToAlexaActivity.class).setup().get();
        // The bind layout is visible only once the screen has learned the binding state from the
        // server.
        idleUntil(() -> alexa.findViewById(R.id.ll_bind_alexa).isShown());
        alexa.findViewById(R.id.btn_tobind).performClick(); // no Alexa app: its web page
        Intent webIntent = shadowOf(alexa).getNextStartedActivityForResult().intent;
        ShowWebActivity web = Robolectric.buildActivity(ShowWebActivity.class, webIntent).setup().get();
        // The web screen loads exactly the URL it was given in the "weburl" extra.
        assertEquals(webIntent.getStringExtra("weburl"), page(web).getLastLoadedUrl());
        // JSONObject.quote turns the JSON into a string literal, so the page passes a string that
        // holds the code and state; the state is copied from the intent so that the app's state
        // check matches.
        callFromPage(web, "callBackAlexaResult", JSONObject.quote("{\"code\":\"c0de\",\"state\":\"" + webIntent.getStringExtra("state") + "\"}"));
        idleUntil(web::isFinishing);
        assertTrue(shadowOf(web).getResultIntent().getBooleanExtra("result", false));
        assertTrue(await(ServerApi.bindToAlexa(new AlexaRequest())).bind);

        // The web screen's result is delivered to the Alexa screen by hand, as Android would do
        // once the child finishes.
        shadowOf(alexa).receiveResult(webIntent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The expected text is the success string with its {appname}, {skillname} and {account}
        // placeholders filled in.
        assertEquals(alexa.getString(R.string.str_alexa_set_success).replace("{appname}", alexa.getString(R.string.app_name))
                        .replace("{skillname}", "Lighting").replace("{account}", "ann@example.com"),
                ((TextView) alexa.findViewById(R.id.tv_bind_result)).getText().toString());
        alexa.findViewById(R.id.btn_unbind).performClick();
        // Confirms the unbind; the success dialog follows, and dismissing it with the negative
        // button closes the screen.
        press(DialogInterface.BUTTON_POSITIVE);
        awaitDialog(alexa.getString(R.string.str_unbind_true));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(alexa.isFinishing());
        assertFalse(await(ServerApi.bindToAlexa(new AlexaRequest())).bind);
    }

    @Test
    public void theAlexaAppsReturnIsCheckedAndShownOrADenialPassedBack() throws Exception {
        signUp("ann@example.com", "pw");
        // A return link that carries both a code and a state is treated as a finished link and
        // exchanged right away.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/alexa?code=c0de&state=s1&scope=alexa"));
        OAuthAlexaActivity linked = Robolectric.buildActivity(OAuthAlexaActivity.class, back).setup().get();
        idleUntil(linked::isFinishing);
        Intent result = shadowOf(linked).getNextStartedActivity();
        assertEquals(BindToAlexaActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("bind", false));
        assertTrue(await(ServerApi.bindToAlexa(new AlexaRequest())).bind);

        // A link with redirect_uri, client_id and response_type but no code is a request for
        // consent.
        Intent ask = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/alexa?redirect_uri=https%3A%2F%2Fskill.example%2Fcb"
                + "&state=s2&scope=alexa&client_id=c&response_type=code"));
        OAuthAlexaActivity denied = Robolectric.buildActivity(OAuthAlexaActivity.class, ask).setup().get();
        // The screen denies it by sending the user back to redirect_uri with error=access_denied,
        // the same state and a description.
        assertEquals("https://skill.example/cb?error=access_denied&&state=s2&error_description=The%20user%20denied%20the%20request.%20",
                shadowOf(denied).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAlexaCodeWithNobodySignedInWaitsForTheLoginScreenAndIsThenExchanged() throws Exception {
        // The account is registered without signing in, so there is no session when the code
        // arrives.
        await(ServerApi.register("ann@example.com", PasswordEncoder.encode("secret1"), "US"));
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/alexa?code=c0de&state=s1&scope=alexa"));
        OAuthAlexaActivity linked = Robolectric.buildActivity(OAuthAlexaActivity.class, back).setup().get();
        Intent toLogin = shadowOf(linked).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(login::isFinishing);
        // The code waits for the session: nothing reached linkToAlexa before the login.
        assertEquals(0, server.getRequestCount("linkToAlexa"));

        // Handing back the login result is what lets the held code be exchanged.
        shadowOf(linked).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idleUntil(linked::isFinishing);
        Intent result = shadowOf(linked).getNextStartedActivity();
        assertEquals(BindToAlexaActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("bind", false));
        assertTrue(await(ServerApi.bindToAlexa(new AlexaRequest())).bind);
    }

    @Test
    public void googleLinkingAnswersOnlyGooglesOwnApp() {
        // A package installed under Google's app name, carrying a signature built from a short
        // byte array.
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        google.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(google);
        // Once for an unrelated caller and once for the installed package; the screen ends with
        // RESULT_CANCELED in both cases.
        for (String caller : new String[]{"com.other.app", google.packageName}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), OAuthActivity.class).putExtra("CLIENT_ID", "id");
            ActivityController<OAuthActivity> controller = Robolectric.buildActivity(OAuthActivity.class, intent);
            // The calling activity has to be set on the shadow before setup, since the screen
            // checks it while it is being created.
            shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
            OAuthActivity oauth = controller.setup().get();
            assertTrue(oauth.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
        }
    }

    @Test
    public void theFeedbackPageGetsTheAppsDevicesAndOpensItsHelp() throws Exception {
        signUp("ann@example.com", "pw");
        // The device is bound in the cloud and loaded into the connection manager so that the page
        // can list it.
        bindDevice("AABBCC000204");
        loadCloudDevices("AABBCC000204");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class).putExtra("log", "setup failed");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        DWebView webView = feedback.findViewById(R.id.webview);
        // Unlike the third-party page, this URL carries the user id without encoding.
        assertTrue(page(feedback).getLastLoadedUrl().endsWith("feedback.html?userID=ann@example.com"));
        // Robolectric does not run the page, so onPageFinished is called by hand; this is what
        // makes the app push its data to the page.
        page(feedback).getWebViewClient().onPageFinished(webView, page(feedback).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        String pushed = page(feedback).getLastEvaluatedJavascript();
        // The pushed script is one function call, and its argument is the JSON between the first
        // "(" and the last ")".
        JSONObject message = new JSONObject(pushed.substring(pushed.indexOf('(') + 1, pushed.lastIndexOf(')')));
        assertEquals("nativeToJs", message.getString("method"));
        // "data" is a JSON array held in a string, and its first element is itself a JSON string
        // of the info object.
        JSONObject info = new JSONObject(new org.json.JSONArray(message.getString("data")).getString(0));
        assertEquals("ann@example.com", info.getString("userName"));
        assertEquals("setup failed", info.getString("log"));
        assertEquals("AABBCC000204", info.getJSONArray("feedbackList").getJSONObject(0).getString("macAddress"));

        // After the device data has been pushed, the page asks the app to open the help page in a
        // browser.
        callFromPage(feedback, "openHelp", "null");
        assertEquals("https://support.app.example:4489/blueTooth/device/help", shadowOf(feedback).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutALoginTheAddPagesFeedbackOpensWithNoUserName() {
        // Nothing signs in here, so the feedback page receives an empty userID.
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.btn_support_staff).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        assertTrue(page(feedback).getLastLoadedUrl().endsWith("feedback.html?userID="));
    }
}
