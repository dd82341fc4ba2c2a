/*
 * Links the signed-in account to an Alexa skill. onCreate either shows a result handed over in the
 * skillname and bind extras, as OAuthAlexaActivity sends them, or fetches the link state and URLs
 * from ServerApi.bindToAlexa. onAlexaUrlLoaded stores that response in fields and picks the bound,
 * unbound or failure view. Bind and rebind go to the skill through the Alexa app when it is
 * installed, otherwise through ShowWebActivity, whose answer comes back in onActivityResult.
 * Unbinding asks for confirmation, calls ServerApi.unlinkAlexa and closes the screen once success
 * is acknowledged.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.AlexaRequest;
import com.welrerio.wifi.WebService.Models.AlexaUrlResponse;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

public class BindToAlexaActivity extends ActivityBase {
    LinearLayout bindLayout;
    LinearLayout bindResultLayout;

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Hides the bind layout and fills the result layout, replacing the {appname}, {skillname} and
     * {account} placeholders in the strings by hand. Both branches wire the first button to open
     * the skill page again. Only the success branch shows unbind, the rebind tips and the
     * account-page link. It reads the user name from the stored login response, so a login must
     * exist before this runs.
     */
    private void showBindResult(boolean isBind, String skillname) {
        bindLayout.setVisibility(View.GONE);
        ImageView iv_bind_result = findViewById(R.id.iv_bind_result);
        TextView tv_bind_result = findViewById(R.id.tv_bind_result);
        Button btn_ok = findViewById(R.id.btn_rebind);
        Button btn_unbind = findViewById(R.id.btn_unbind);
        bindResultLayout = findViewById(R.id.ll_bind_result);
        bindResultLayout.setVisibility(View.VISIBLE);
        TextView tv_bind_tips = findViewById(R.id.tv_bind_tips);
        TextView tv_bind_in_alexa = findViewById(R.id.tv_bind_in_alexa);
        btn_ok.setOnClickListener(this::onRebindClick);
        btn_unbind.setOnClickListener(v -> onUnbindClick(skillname, v));
        String bindResultText, tipsText;
        if (isBind) {
            bindResultText = getString(R.string.str_alexa_set_success).replace("{appname}", getString(R.string.app_name)).replace("{skillname}", skillname).replace("{account}", AppSettings.getInstance().getLoginResponse().userName);
            tipsText = getString(R.string.str_rebind_tips).replace("{skillname}", skillname);

            iv_bind_result.setImageResource(R.drawable.alexa_success);
            tv_bind_result.setText(bindResultText);
            btn_ok.setText(R.string.btn_rebind);
            btn_unbind.setVisibility(View.VISIBLE);
            tv_bind_in_alexa.setText(R.string.str_bind_in_alexa);
            tv_bind_in_alexa.setVisibility(View.VISIBLE);
            LoginResponse loginResponse = AppSettings.getInstance().getLoginResponse();
            tv_bind_in_alexa.setOnClickListener(v -> openAlexaAccountPage(loginResponse, v));
            tv_bind_tips.setVisibility(View.VISIBLE);
            tv_bind_tips.setText(tipsText);

        } else {
            bindResultText = getString(R.string.str_alexa_set_failed).replace("{appname}", getString(R.string.app_name)).replace("{skillname}", skillname).replace("{account}", AppSettings.getInstance().getLoginResponse().userName);
            iv_bind_result.setImageResource(R.drawable.alexa_error);
            tv_bind_result.setText(bindResultText);
            btn_ok.setText(R.string.remote_ReTry);
            btn_unbind.setVisibility(View.GONE);
            tv_bind_tips.setVisibility(View.GONE);
            tv_bind_in_alexa.setVisibility(View.VISIBLE);
            // On failure the same link text opens the FAQ page instead of the account page.
            tv_bind_in_alexa.setOnClickListener(v -> {
                openFaqPage(v);
            });
        }


    }

    /**
     * Shown when the server reports no link but supplies an app link URL. The bind button then
     * opens the skill page with the stored URLs.
     */
    private void showUnboundView() {
        Button btn_bind = findViewById(R.id.btn_tobind);
        TextView tv_bind_in_alexa = findViewById(R.id.tv_bind_inalexa);
        bindLayout.setVisibility(View.VISIBLE);
        btn_bind.setOnClickListener(this::onBindClick);
        LoginResponse loginResponse = AppSettings.getInstance().getLoginResponse();
        tv_bind_in_alexa.setOnClickListener(v -> openAlexaAccountPageFromBind(loginResponse, v));
    }

    /**
     * Set only by onAlexaUrlLoaded. Because these fields are static, values from an earlier
     * instance stay visible to later ones.
     */
    static String appLinkUrl;
    static String webLinkUrl;
    private String skillName;
    private String state;

    /**
     * Detects the Alexa app by asking PackageManager for its package info. NameNotFoundException
     * means the app is absent and leaves the flag false.
     */
    private boolean isAlexaAppInstalled() {
        String packageName = "com.amazon.dee.app";
        boolean flag = false;
        try {
            getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            flag = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return flag;
    }

    private void openFaqPage(View v) {
        openUrl("http://support.example:8089/faqIndex.html?contentUniID=f7e9e9665ccf4b17bf97611b4b49f9c2");
    }

    private void onRebindClick(View v) {
        openSkillPage();
    }

    /**
     * Only a confirmed dialog shows loading and calls unlinkAlexa. A network error and a false
     * server answer both end in the same unbind-error text.
     */
    private void onUnbindClick(String skillname, View v) {
        showCustomConfirmDialog(getString(R.string.str_deauthorize_title), getString(R.string.str_deauthorize_content), getString(R.string.str_confirm), getString(R.string.str_cancel), res -> {
            if (res) {
                showLoading();
                ServerApi.unlinkAlexa().subscribe(unbound -> onUnbindResult(skillname, unbound), new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException e) {
                        dismissLoading();
                        showTextDialog("", getString(R.string.str_unbind_error).replace("{skillname}", skillname));
                    }
                });
            }
        });
    }

    private void finishAfterUnbind(boolean res) {
        finish();
    }

    /**
     * True shows a dialog whose callback closes the screen. False keeps the screen open with the
     * error text.
     */
    private void onUnbindResult(String skillname, Boolean aBoolean) {
        dismissLoading();
        if (aBoolean) {
            showDialogWithCallback("", getString(R.string.str_unbind_true), this::finishAfterUnbind);
        } else {
            showTextDialog("", getString(R.string.str_unbind_error).replace("{skillname}", skillname));
        }
    }

    private void openAlexaAccountPage(LoginResponse loginResponse, View v) {
        String weburl = "http://support.example:8089/wifi/alexa?fromApp=YOUR_APP_ID&accountEmail=" + Uri.encode(loginResponse.userEmail) + "&webType=Android";
        openUrl(weburl);
    }

    private void onBindClick(View v) {

        openSkillPage();
    }

    private void openAlexaAccountPageFromBind(LoginResponse loginResponse, View v) {
        String weburl = "http://support.example:8089/wifi/alexa?fromApp=YOUR_APP_ID&accountEmail=" + Uri.encode(loginResponse.userEmail) + "&webType=Android";
        openUrl(weburl);
    }


    /**
     * Bound leads to the success view. Not bound with an empty appLinkUrl leads to the failure
     * view, since there is nothing to open. Otherwise the unbound view appears with its bind
     * button.
     */
    private void onAlexaUrlLoaded(AlexaUrlResponse alexaUrlRes) {
        dismissLoading();
        boolean isBind = alexaUrlRes.bind;
        appLinkUrl = alexaUrlRes.appLinkUrl;
        webLinkUrl = alexaUrlRes.webLinkUrl;
        skillName = alexaUrlRes.skillName;
        state = alexaUrlRes.state;


        if (isBind) {
            showBindResult(isBind, skillName);
        } else {
            if (TextUtils.isEmpty(appLinkUrl)) {
                showBindResult(false, skillName);
            } else {
                showUnboundView();
            }
        }


    }

    /**
     * Prefers a deep link into the Alexa app and closes this screen once it starts. If starting it
     * throws, or the app is missing, it opens ShowWebActivity with the web URL and state under
     * request code 111 and stays open to wait for the answer.
     */
    private void openSkillPage() {

        if (isAlexaAppInstalled()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLinkUrl)));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(this, ShowWebActivity.class);
                intent.putExtra("weburl", webLinkUrl);
                intent.putExtra("state", state);
                startActivityForResult(intent, 111);
            }

        } else {
            Intent intent = new Intent(this, ShowWebActivity.class);
            intent.putExtra("weburl", webLinkUrl);
            intent.putExtra("state", state);
            startActivityForResult(intent, 111);
        }


    }


    /**
     * Any request code with RESULT_OK is handled. The boolean extra "result" picks success or
     * failure and defaults to failure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            showBindResult(data.getBooleanExtra("result", false), skillName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_to_alexa);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClick);
        getSupportActionBar().setTitle("Alexa");
        bindLayout = findViewById(R.id.ll_bind_alexa);
        Intent fromIntent = getIntent();
        // Started with a known bind result
        if (fromIntent.getStringExtra("skillname") != null) {
            skillName = fromIntent.getStringExtra("skillname");
            showBindResult(fromIntent.getBooleanExtra("bind", false), skillName);

        } else {
            // Otherwise the link state is fetched. On error the {%@} placeholder gets the error
            // code, and dismissing the dialog closes the screen.
            showLoading();
            ServerApi.bindToAlexa(new AlexaRequest()).subscribe(this::onAlexaUrlLoaded, new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException e) {
                    dismissLoading();
                    showDialogWithCallback(getString(R.string.error_code).replace("{%@}", e.getErrorCode() + ""), e.getMessage(), confirmed -> {
                        finish();
                    });
                }
            });
        }
    }
}
