/*
 * Drives purchases through PurchaseManager and collects each PurchaseResult it posts on the
 * EventBus into a list that the assertions read by index. setUp signs up, gives the server the
 * vip_month product, creates the ConnectionManager, registers this test on the bus and builds a
 * host Activity. tearDown undoes the bus registration and the static paid flag. Server request
 * counts show how many order and credential calls the flow made, and runClockUntil advances the
 * main looper clock so that delayed retries run.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.LwlEventBus.Subscribe;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.billing.PurchaseManager;
import com.welrerio.wifi.billing.PurchaseResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A purchase through PurchaseManager, the billing stand-in and the server: unpaid unless the test
 * sets the stand-ins paid; unverified credentials are tried again, 10 times at most.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends CloudTestBase {
    /**
     * Request path whose count on the server tells how many times payment credentials were sent.
     */
    private static final String CREDENTIALS = "consumption/pay/credentials";
    /**
     * Results in the order they were posted; index 0 is the first one.
     */
    private final List<PurchaseResult> results = new ArrayList<>();
    private Activity activity;

    @Subscribe
    public void onPurchaseResult(PurchaseResult result) {
        results.add(result);
    }

    @Before
    public void setUp() throws Exception {
        signUp("pat@example.com", "pw");
        server.addProduct("vip_month");
        ConnectionManager.createConnectionManager(null);
        // Registering after results exists means onPurchaseResult can collect every result the
        // flow posts.
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The paid flag is static on BillingClient, so it is reset here to stop a paid setting
        // from carrying into the next test.
        BillingClient.setPurchasesPaid(false);
    }

    /**
     * Lets the main looper's clock run, a second at a time, so that delayed retries come due.
     */
    private static void runClockUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 s of wall time. Each pass moves the looper clock on by one second, so
        // a retry delayed by n seconds runs after about n passes. The 5 ms sleep gives background
        // work time to post.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(5);
        }
        // Fails the test if the deadline came before the condition.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aPurchaseIsUnpaidByDefault() throws Exception {
        assertTrue(await(PurchaseManager.getInstance().isProductAvailable("vip_month")));
        PurchaseManager.getInstance().launchPurchaseFlow(activity, "vip_month");
        runClockUntil(() -> !results.isEmpty());
        assertFalse(results.get(0).isSuccess());
        // An unpaid purchase never gets as far as an order request.
        assertEquals(0, server.getRequestCount("application/order"));
    }

    @Test
    public void aPaidPurchaseIsOrderedVerifiedAndConsumed() throws Exception {
        BillingClient.setPurchasesPaid(true);
        server.setPaymentsVerified(true);
        PurchaseManager.getInstance().launchPurchaseFlow(activity, "vip_month");
        // One result for the verified payment, one for the consumed purchase.
        runClockUntil(() -> results.size() == 2);
        assertTrue(results.get(0).isSuccess() && results.get(1).isSuccess() && results.get(1).isConsumed());
        assertEquals(1, server.getRequestCount("application/order"));
        // Verified on the first try, so exactly one order and one credentials request.
        assertEquals(1, server.getRequestCount(CREDENTIALS));
    }

    @Test
    public void unverifiedCredentialsAreTriedTenTimesMore() throws Exception {
        BillingClient.setPurchasesPaid(true);
        PurchaseManager.getInstance().launchPurchaseFlow(activity, "vip_month");
        runClockUntil(() -> !results.isEmpty());
        assertFalse(results.get(0).isSuccess());
        // The cast assumes the error is a RequestErrorException; the code is the one the server
        // gives for unverified credentials.
        assertEquals(10086, ((RequestErrorException) results.get(0).getError()).getErrorCode());
        // 11 is the first attempt plus ten retries, while the order is placed only once.
        assertEquals(11, server.getRequestCount(CREDENTIALS));
        assertEquals(1, server.getRequestCount("application/order"));
    }

    @Test
    public void anOrderPaidMeanwhileIsConsumedOn40026() throws Exception {
        BillingClient.setPurchasesPaid(true);
        PurchaseManager.getInstance().launchPurchaseFlow(activity, "vip_month");
        // The orders are paid only after the first credentials request has gone out, so the second
        // request, the count of 2 below, is the one that meets the paid order.
        idleUntil(() -> server.getRequestCount(CREDENTIALS) == 1);
        server.payOrders();
        runClockUntil(() -> !results.isEmpty());
        // The extra sleep and idle give any late second result time to arrive, so a size of 1
        // shows none was posted.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess() && results.get(0).isConsumed());
        assertEquals(2, server.getRequestCount(CREDENTIALS));
    }
}
