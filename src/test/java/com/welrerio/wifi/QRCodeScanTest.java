/*
 * Adds a device by showing the QR scanner a code drawn by the test. frame draws the code as a 300
 * by 300 luminance image and hands it to the ZXingView as a camera preview frame. The activity
 * then stores the device and finishes. Once six BLE devices are stored, a further scan shows a
 * dialog, stays open and stores nothing.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.PIX01.blev2.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.database.DeviceManager;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding a device by scanning its QR code; the camera is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {

    /** The camera's frame showing the code: its luminance, one byte a pixel. */
    private static byte[] frame(String text, int size) throws Exception {
        // QRCodeWriter renders the text at exactly size by size modules of output. Dark bits
        // become 0 and light ones 255, row by row (index y * size + x), the one-byte-a-pixel
        // layout a preview frame has.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] luminance = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                luminance[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return luminance;
    }

    /** Opens the scanner with the camera allowed and shows it the code. */
    private static ActivityQRCodeScan scan(String text) throws Exception {
        // The camera feature and the CAMERA permission are set before the activity starts, so it
        // can open its camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ActivityQRCodeScan> controller = Robolectric.buildActivity(ActivityQRCodeScan.class).setup();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size matches the 300 by 300 frame, so the decoder reads the 90 000 bytes as
        // a square image.
        parameters.setPreviewSize(300, 300);
        camera.setParameters(parameters);
        ZXingView view = controller.get().findViewById(R.id.zxingview);
        view.onPreviewFrame(frame(text, 300), camera);
        // Idling the main looper lets the decode result reach the activity before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void aScannedCodeAddsItsDeviceUnlessSixAreStored() throws Exception {
        // The code's JSON gives name, address, flags and status. The flags value 4 comes back as
        // device type 0x04.
        ActivityQRCodeScan scanner = scan("{\"name\":\"Desk\",\"address\":\"AABBCC000210\",\"flags\":4,\"status\":1}");
        assertTrue(scanner.isFinishing());
        BaseDeviceInfo added = DeviceManager.findDevice("AABBCC000210", scanner);
        assertEquals(0x04, added.getDeviceType());
        assertEquals("Desk", added.getName());

        // MACs AABBCC000220 to AABBCC000225 are saved as offline BLE records of type 0x04.
        for (int i = 0; i < 6; i++) { // six BLE devices stored, as the BLE setup keeps them
            BaseDeviceInfo ble = DeviceFactory.createDevice(0x04, null);
            ble.setMacAddress("AABBCC00022" + i);
            ble.setConnectionStatusBle(BaseDeviceInfo.ConnectionStatusBle.BleOffline);
            DeviceManager.saveDevice(ble, scanner, true);
        }
        ActivityQRCodeScan refused = scan("{\"name\":\"Lamp\",\"address\":\"AABBCC000211\",\"flags\":4,\"status\":1}");
        // Refused, the scanner stays open, shows a dialog, and the scanned address is not stored.
        assertFalse(refused.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, DeviceManager.findDevice("AABBCC000211", refused));
    }
}
