package app.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkGateTest {
    @Test
    public void oneSettleWaitFollowsEachChangeAndBypassEndsThem() {
        NetworkGate gate = new NetworkGate(true);
        assertTrue(gate.await());
        gate.invalidate();
        long start = System.currentTimeMillis();
        assertFalse(gate.await());
        assertTrue(System.currentTimeMillis() - start >= NetworkGate.SETTLE_MS - 50);
        start = System.currentTimeMillis();
        assertTrue(gate.await());
        assertTrue(System.currentTimeMillis() - start < 500);

        gate.invalidate();
        new Thread(gate::bypass).start();
        assertTrue(gate.await());
        gate.invalidate();
        assertTrue(gate.await());
    }
}
