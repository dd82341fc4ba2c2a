/*
 * Answers an app-to-app account-linking request by returning an authorization code obtained from
 * the server. onCreate finishes at once when there are no extras, or when the calling activity
 * fails isTrustedCaller. That check accepts one package name only and compares the SHA-256
 * fingerprint of its first signing certificate with a fixed value. The link button first makes
 * sure a token is stored, sending the user to LoginActivity if not, then calls
 * ServerApi.bindToGoogle and returns the code with RESULT_OK. Cancel and the back key return
 * result -2 with ERROR_TYPE 2 and ERROR_CODE 6.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Formatter;

/**
 * OAuth Activity for Google Assistant
 */
public class OAuthActivity extends ActivityBase implements View.OnClickListener{

    private static final String TAG = OAuthActivity.class.getName();
    private Button linkButton;
    private Button cancelButton;
    private Toolbar toolbar;

    /**
     * Writes each byte as two lower-case hex digits followed by a colon, writes the last byte
     * without one, then upper-cases everything. Formatter treats negative bytes as unsigned, so
     * bytes 0x0a and 0xff give 0A:FF. A 32-byte SHA-256 digest yields 64 hex digits plus 31
     * colons, 95 characters.
     */
    private String formatSha256Fingerprint(byte[] digest) {
        Formatter formatter = new Formatter();
        for (int i = 0; i < digest.length - 1; i++) {
            formatter.format("%02x:", digest[i]);
        }
        formatter.format("%02x", digest[digest.length - 1]);
        return formatter.toString().toUpperCase();
    }

    /**
     * Reads the package's signatures, parses the first one as an X.509 certificate and hashes its
     * encoded form with SHA-256. It returns null when parsing or hashing fails, and null never
     * matches in equalsIgnoreCase. NameNotFoundException is passed on to the caller.
     */
    private String getCertificateFingerprint(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES);
        // This is assuming the first signature within the array
        // contains the certificate details.
        Signature[] signatures = info.signatures;
        ByteArrayInputStream bais = new ByteArrayInputStream(signatures[0].toByteArray());
        X509Certificate certificate;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            certificate = (X509Certificate) certificateFactory.generateCertificate(bais);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] encoding = messageDigest.digest(certificate.getEncoded());
            return formatSha256Fingerprint(encoding);
        } catch (CertificateException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Failed to process the certificate", e);
        }
        return null;
    }

    /**
     * Both the package name and the fingerprint are compared case-insensitively. Any other
     * package, a package that is not installed, or a failed fingerprint all give false.
     */
    private boolean isTrustedCaller(ComponentName callingActivity) {
        String pkg = callingActivity.getPackageName();
        if ("com.google.android.googlequicksearchbox".equalsIgnoreCase(pkg)) {
            try {
                String fingerprint = getCertificateFingerprint(
                        getApplicationContext(),
                        pkg);
                return "F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83"
                        .equalsIgnoreCase(fingerprint);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "No such app is installed", e);
                return false;
            }
        }
        return false;
    }

    private void onBackClick(View v){
        finish();
    }

    /**
     * The result is set before finish so the caller receives RESULT_OK with the code under
     * AUTHORIZATION_CODE.
     */
    private void returnAuthCode(String authCode){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AUTHORIZATION_CODE", authCode);
        setResult(RESULT_OK, returnIntent);
        dismissLoading();
        finish();
    }

    /**
     * With no stored token it starts LoginActivity with request code 1 and returns false.
     * onActivityResult only logs a successful login, so the user must tap link again afterwards.
     */
    private boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(AppSettings.getInstance().getToken())) {
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
            return false;
        }
        return true;
    }

    private void requestAuthCode(){
        showLoading();
        ServerApi.bindToGoogle().subscribe(authCode -> returnAuthCode(authCode), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                // Error code 40019 adds ERROR_TYPE 2 and ERROR_CODE 6. Every error sets result -2
                // but leaves the screen open behind a dialog, so the user can tap link again or
                // cancel.
                dismissLoading();
                Intent returnIntent = new Intent();
                if (e.getErrorCode() == 40019){
                    returnIntent.putExtra("ERROR_TYPE", 2);
                    returnIntent.putExtra("ERROR_CODE", 6);
                }
                setResult(-2, returnIntent);
                showConfirmDialog("", e.getMessage(), confirmed -> { });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                Log.i(TAG, "Login succeed.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_google);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        linkButton = findViewById(R.id.btn_link);
        cancelButton = findViewById(R.id.btn_cancel);

        toolbar.setNavigationOnClickListener(this::onBackClick);
        linkButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        TextView title = findViewById(R.id.tv_title);
        title.setText(getString(R.string.oauth_content, getString(R.string.app_name)));

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // Bail out if there are no incoming parameters.
            finish();
            return;
        }

        // Check if we trust the token requester.
        ComponentName callingActivity = getCallingActivity();
        if (callingActivity == null || !isTrustedCaller(callingActivity)) {
            // If we don't trust the requester, fail the request.
            finish();
            return;
        }

        // These request parameters are only logged, and the code request below does not send them.
        String clientId = bundle.getString("CLIENT_ID");
        String[] scope = bundle.getStringArray("SCOPE");
        String redirectUri = bundle.getString("REDIRECT_URI");

        // Login first
        ensureLoggedIn();
        // Log parameters for debugging
        Log.i(TAG, "client id :" + clientId);
        Log.i(TAG, "scopes :" + Arrays.toString(scope));
        Log.i(TAG, "redirectUri :" + redirectUri);

    }

    /**
     * The first tap without a login only opens LoginActivity, and a later tap requests the code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_link:
                if (ensureLoggedIn()){
                    requestAuthCode();
                }
                break;
            case R.id.btn_cancel:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("ERROR_TYPE", 2);
                returnIntent.putExtra("ERROR_CODE", 6);
                setResult(-2, returnIntent);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the same -2 cancel result as the cancel button before finishing, and still passes
        // the key event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("ERROR_TYPE", 2);
            returnIntent.putExtra("ERROR_CODE", 6);
            setResult(-2, returnIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
