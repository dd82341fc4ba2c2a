/*
 * Each probe is a blocking TCP connect, so onCreate reads the extras, builds the whole report on a
 * background thread and only then hands the finished text to resultText on the main thread. The
 * device line is always present; the server line appears only when the server extra parses into
 * three parts.
 */
package com.welrerio.wifi.activity.NetworkDiagnoseForDevice;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks whether the phone reaches the device on the LAN (TCP 5577 at "deviceIp") and the cloud
 * server the device uses ("deviceServer": transport, port, host), and shows each result.
 */
public class NetworkDiagnoseActivity extends ActivityBase {
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_diagnose);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        resultText = findViewById(R.id.a_network_diagnose_tvResult);

        String deviceIp = getIntent().getStringExtra("deviceIp");
        String server = getIntent().getStringExtra("deviceServer");
        String mac = getIntent().getStringExtra("deviceMac");
        // Android forbids network calls on the main thread, and each probe can block for up to its
        // 3000 ms timeout.
        new Thread(() -> {
            // The MAC heads the report only when the extra is present.
            StringBuilder report = new StringBuilder(mac == null ? "" : mac + "\n");
            report.append(getString(R.string.network_diagnose_device)).append(": ")
                    .append(getString(reachable(deviceIp, 5577) ? R.string.network_diagnose_ok : R.string.network_diagnose_failed));
            // The server string must split into exactly three comma-separated parts, e.g.
            // "tcp,1234,host" gives port parts[1]=1234 and host parts[2]="host"; any other count,
            // or a null extra, skips the server line.
            String[] parts = server == null ? new String[0] : server.split(",");
            if (parts.length == 3) {
                report.append('\n').append(getString(R.string.network_diagnose_server)).append(": ")
                        .append(getString(reachable(parts[2], Integer.parseInt(parts[1])) ? R.string.network_diagnose_ok : R.string.network_diagnose_failed));
            }
            // Views may only be changed on the UI thread.
            runOnUiThread(() -> resultText.setText(report));
        }).start();
    }

    /**
     * True only if a TCP connection opens within 3000 ms; a null or empty host returns false
     * without a socket, and try-with-resources closes the socket on both paths. IOException covers
     * a refused, timed-out or unresolved connection, and IllegalArgumentException a port outside
     * 0..65535.
     */
    private static boolean reachable(String host, int port) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
