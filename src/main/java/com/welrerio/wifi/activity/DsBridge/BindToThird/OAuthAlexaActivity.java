/*
 * Handles an incoming deep link from an account-linking flow and classifies it by the names in its
 * query. A link carrying only request-style parameters is answered by opening its redirect_uri
 * with error=access_denied. A link carrying code-style parameters is exchanged through
 * ServerApi.checkOsCode once the user is logged in. An error link goes back to
 * BindToAlexaActivity. Exchange results land on BindToAlexaActivity with the bind flag and a fixed
 * skill name, and onDestroy disposes a pending exchange.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.devicehttp.ServerApi;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OAuthAlexaActivity extends ActivityBase {
    /**
     * The allowed name sets for hasOnlyParams, checked in this order. state appears in all three,
     * so a link carrying only state, or no query at all, matches redirectParams first and is
     * denied.
     */
    private final List<String> redirectParams = new ArrayList<>(Arrays.asList("redirect_uri", "state", "scope", "client_id", "response_type"));
    private final List<String> codeParams = new ArrayList<>(Arrays.asList("code", "state", "scope"));
    private final List<String> errorParams = new ArrayList<>(Arrays.asList("error", "error_description", "state"));

    private void returnToBindPage(boolean isBind) {
        Intent intent = new Intent(this, BindToAlexaActivity.class);
        intent.putExtra("bind", isBind);
        intent.putExtra("skillname", "Bright Link");
        startActivity(intent);
        finish();
    }

    /**
     * Sends only the code parameter. A failure shows the error code and message, and dismissing it
     * returns to the bind page as not bound.
     */
    private void exchangeCode(Uri uri) {
        showLoading();
        disposable = ServerApi.checkOsCode("android", uri.getQueryParameter("code")).subscribe(this::onExchangeResult, new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                dismissLoading();

                showDialogWithCallback(getString(R.string.error_code).replace("{%@}", e.getErrorCode() + ""), e.getMessage(), confirmed -> returnToBindPage(false));
            }
        });

    }

    private Disposable disposable;

    private void onExchangeResult(Boolean isbind) {
        dismissLoading();
        returnToBindPage(isbind);
    }

    /**
     * Appends error=access_denied, the incoming state as given and a fixed description to the
     * incoming redirect_uri, opens the result with ACTION_VIEW and closes.
     */
    private void denyAccess(Uri uri) {
        String accessErrorDescription = "&error_description=The%20user%20denied%20the%20request.%20";
        String redirect = uri.getQueryParameter("redirect_uri") + "?error=access_denied&&state=" + uri.getQueryParameter("state") + accessErrorDescription;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * True when every present name is in the list and has a non-empty value. Listed names that are
     * absent are not required, so code=y&state=x passes codeParams without scope.
     */
    private boolean hasOnlyParams(Uri uri, List<String> params) {
        for (String p : uri.getQueryParameterNames()) {
            if (!params.contains(p) || uri.getQueryParameter(p).equals("")) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches ensureLoggedIn. On success the exchange resumes with the code
        // from the launching intent, and any other result closes the screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                exchangeCode(getIntent().getData());
            } else {
                finish();
            }
        }
    }

    private boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(AppSettings.getInstance().getToken())) {
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
            return false;
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_alexa);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        Log.i("alexa", "uri: " + uri.getQuery());
        if (hasOnlyParams(uri, redirectParams)) {

            denyAccess(uri);
        } else if (hasOnlyParams(uri, codeParams)) {
            if (ensureLoggedIn()) {
                exchangeCode(uri);
            }

        } else if (hasOnlyParams(uri, errorParams)) {
            // access_denied opens the bind screen without extras, so that screen loads the link
            // state from the server. Any other error shows the failure result directly.
            if (uri.getQueryParameter("error").equals("access_denied")) {
                startActivity(new Intent(this, BindToAlexaActivity.class));
                finish();
            } else {
                returnToBindPage(false);
            }
        }
    }
}
