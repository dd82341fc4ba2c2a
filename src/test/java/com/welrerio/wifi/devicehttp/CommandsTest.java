package com.welrerio.wifi.devicehttp;

import static org.junit.Assert.assertEquals;

import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;

import common.utils.hex.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import welrerio.wifi.library.result.RequestResult;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends CloudTestBase {

    @Test
    public void commandsReachADeviceThatIsOnlyInTheCloud() throws Exception {
        signUp("cid@example.com", "pw");
        bindDevice("AABBCC000003");
        SODataCommandItem off = new SODataCommandItem();
        off.macAddress = "AABBCC000003";
        off.hexData = HexUtil.bytesToHex(ProtocolCodec.buildPowerCommand(false, true));
        // ActivityBase sends the batch from a background thread and waits there.
        AtomicReference<RequestResult<String>> batch = new AtomicReference<>();
        new Thread(() -> batch.set(ServerApi.sendCommandBatchSync(Collections.singletonList(off)))).start();
        idleUntil(() -> batch.get() != null);
        assertEquals("true", batch.get().getData());

        byte[] state = HexUtil.hexToBytes(await(ServerApi.sendHexRequest("AABBCC000003", ProtocolCodec.buildStateQuery(), 14)));
        assertEquals(14, state.length);
        assertEquals(0x24, state[2]);
    }
}
