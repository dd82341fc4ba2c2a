/*
 * Checks that power commands reach a device bound only in the cloud, and that several blocking
 * batch calls made at once each get their own answer. Each test signs up, binds a device, builds
 * the power command with ProtocolCodec and sends it as hex text. The blocking
 * ServerApi.sendCommandBatchSync call always runs on worker threads, because the test thread has
 * to keep running the main looper that carries the answers.
 */
package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;

import common.utils.hex.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import welrerio.wifi.library.result.RequestResult;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends CloudTestBase {
    /**
     * Builds the one-command batch item for a MAC. The payload is the codec's power bytes turned
     * into hex text, and buildPowerCommand gets true as its second argument here, while
     * BlePluginsTest passes false.
     */
    private static SODataCommandItem power(String mac, boolean on) {
        SODataCommandItem item = new SODataCommandItem();
        item.macAddress = mac;
        item.hexData = HexUtil.bytesToHex(ProtocolCodec.buildPowerCommand(on, true));
        return item;
    }

    @Test
    public void commandsReachADeviceThatIsOnlyInTheCloud() throws Exception {
        signUp("cid@example.com", "pw");
        bindDevice("AABBCC000003");
        SODataCommandItem off = power("AABBCC000003", false);
        // ActivityBase sends the batch from a background thread and waits there.
        AtomicReference<RequestResult<String>> batch = new AtomicReference<>();
        // The call blocks its caller, so it runs on a new thread. The test thread stays free for
        // idleUntil, which keeps the main looper running until the answer lands in the reference.
        new Thread(() -> batch.set(ServerApi.sendCommandBatchSync(Collections.singletonList(off)))).start();
        idleUntil(() -> batch.get() != null);
        assertEquals("true", batch.get().getData());

        // The reply length of 14 asked for here is also what the length assertion checks. Byte 2
        // of the state that comes back is compared with the value the test expects.
        byte[] state = HexUtil.hexToBytes(await(ServerApi.sendHexRequest("AABBCC000003", ProtocolCodec.buildStateQuery(), 14)));
        assertEquals(14, state.length);
        assertEquals(0x24, state[2]);
    }

    @Test
    public void batchesSentAtOnceFromSeveralThreadsEachWaitForTheirOwnAnswer() throws Exception {
        signUp("cids@example.com", "pw");
        bindDevice("AABBCC000004");
        SODataCommandItem on = power("AABBCC000004", true);
        // Several background threads send a batch and wait for it at the same time.
        AtomicReferenceArray<RequestResult<String>> batches = new AtomicReferenceArray<>(8);
        Thread[] threads = new Thread[batches.length()];
        // All eight threads block on this latch, and the single countDown below releases them
        // together, so their calls overlap.
        CountDownLatch go = new CountDownLatch(1);
        for (int i = 0; i < threads.length; i++) {
            int n = i;
            threads[i] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // An interrupted thread returns and leaves its slot null, so the final check
                    // fails on it.
                    return;
                }
                batches.set(n, ServerApi.sendCommandBatchSync(Collections.singletonList(on)));
            });
            // As daemons, threads stuck in a call that never returns cannot keep the test JVM
            // alive.
            threads[i].setDaemon(true);
            threads[i].start();
        }
        go.countDown();
        // The answers reach the main thread one at a time; each wakes only the thread it answers.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && Arrays.stream(threads).anyMatch(Thread::isAlive); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        for (int i = 0; i < threads.length; i++) {
            // The message names the slot, so a failure points to the thread whose batch was wrong.
            assertEquals("batch " + i, "true", batches.get(i).getData());
        }
    }
}
