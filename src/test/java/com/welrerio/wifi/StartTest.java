/*
 * Checks that launching the start screen prepares the Flutter engine factory, moves on to the
 * Flutter activity and stores a client id made from the Android id followed by the build serial. A
 * second launch with a different Android id must leave that stored id as it was. A launcher intent
 * that reaches a copy of the screen which is not the task root must finish that copy without
 * starting anything.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Re-reads the stored CLIENT_ID every 10 ms for up to 5 s, since the value may only appear
     * after setup returns. If nothing appears in time, it returns the empty default and the
     * caller's equality check fails.
     */
    private static String waitForClientId() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String id = AppSettings.getInstance().getString("CLIENT_ID", "");
        while (id.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            id = AppSettings.getInstance().getString("CLIENT_ID", "");
        }
        return id;
    }

    @Test
    public void theAppStartsOnceAndKeepsItsClientId() throws Exception {
        // The app reads the Android id through Settings.System, which Android forwards to Secure.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Build.SERIAL is a static final field, so it is set by reflection; the expected id joins
        // the two values, "a1b2c3" + "SER42" = "a1b2c3SER42".
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(App.getInstance().engineFactory);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(WelrerioBleFlutterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("a1b2c3SER42", waitForClientId());

        // A changed Android id followed by a fresh launch: if the id were derived again, the
        // stored value would start with "other".
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        Robolectric.buildActivity(StartActivity.class).setup();
        // Gives any write from the second launch time to land before the stored id is compared.
        Thread.sleep(100);
        assertEquals("a1b2c3SER42", AppSettings.getInstance().getString("CLIENT_ID", ""));

        // The launcher's intent into the running task only closes that copy.
        shadowOf(start).clearNextStartedActivities();
        ActivityController<StartActivity> copy = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Not being the task root makes this copy look like a second instance started on top of a
        // running task.
        shadowOf(copy.get()).setIsTaskRoot(false);
        assertTrue(copy.setup().get().isFinishing());
        // An empty queue of started activities shows the finishing copy did not start the Flutter
        // activity again.
        assertNull(shadowOf(copy.get()).peekNextStartedActivity());
    }
}
