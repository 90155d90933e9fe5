package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;

public class SessionSlotsTest {
    private final SessionSlots<Object, Object, Object> registry = new SessionSlots<>();
    private final Object im = new Object();

    private SessionSlots<Object, Object, Object> atGeneration(long generation) {
        registry.reset(generation);
        return registry;
    }

    @Test
    public void managerInstallsOnlyThroughTheOutstandingReservation() {
        atGeneration(1);
        Object intent = new Object();
        registry.beginRoomIntent(1, 1, intent);
        SessionSlots.Reservation reservation = registry.reserveManager(1);
        assertNull(registry.reserveManager(1));
        assertNull(registry.reserveManager(0));

        SessionSlots.ManagerInstall<Object, Object> install = registry.installManager(reservation, im);
        assertTrue(install.getInstalled());
        assertTrue(install.getShouldConnect());
        assertSame(intent, install.getPendingIntent());
        assertSame(im, registry.activeManager(1));
        assertFalse(registry.installManager(reservation, new Object()).getInstalled());
        assertNull(registry.reserveManager(1));

        registry.setConnectPending(1, false);
        assertFalse(registry.isConnectPending(1));
        registry.reset(2);
        assertTrue(registry.isConnectPending(2));
        assertTrue(registry.installManager(registry.reserveManager(2), im).getShouldConnect());
    }

    @Test
    public void roomFenceRefusesJoinsItOvertookAndHandsBackTheRoomJob() {
        atGeneration(1);
        RoomVersionClock clock = new RoomVersionClock();
        RoomVersionClock.RoomVersions late = clock.nextJoin();
        RoomVersionClock.RoomVersions open = clock.nextJoin();
        Object intent = new Object();
        assertTrue(registry.beginRoomIntent(1, open.getJoinVersion(), intent).getAccepted());
        assertFalse(registry.beginRoomIntent(1, late.getJoinVersion(), new Object()).getAccepted());

        Job roomJob = JobKt.Job(null);
        assertTrue(registry.installRoomJob(registry.roomJobSlot(1, intent), roomJob));
        long fence = clock.nextFence();
        assertTrue(fence > open.getJoinVersion());
        SessionSlots.FenceResult<Object> fenced = registry.fenceRoomIntent(1, fence);
        assertTrue(fenced.getAccepted());
        assertSame(roomJob, fenced.getCancelledJob());
        assertNull(registry.roomIntent(1));
        assertFalse(registry.fenceRoomIntent(1, fence).getAccepted());

        RoomVersionClock.RoomVersions next = clock.nextJoin();
        assertTrue(next.getFenceVersion() > fence);
        assertTrue(next.getJoinVersion() >= next.getFenceVersion());
        assertTrue(registry.beginRoomIntent(1, next.getJoinVersion(), new Object()).getAccepted());
    }

    @Test
    public void jobSlotsInstallOnlyOverTheJobTheySaw() {
        atGeneration(1);
        registry.installManager(registry.reserveManager(1), im);
        assertNull(registry.accountJobSlot(1, new Object()));
        SessionSlots.JobSlot first = registry.accountJobSlot(1, im);
        SessionSlots.JobSlot racing = registry.accountJobSlot(1, im);
        Job one = JobKt.Job(null);
        assertTrue(registry.installAccountJob(first, one));
        assertFalse(registry.installAccountJob(racing, JobKt.Job(null)));

        SessionSlots.JobSlot second = registry.recoveryJobSlot(1, im);
        assertTrue(registry.installRecoveryJob(second, one));
        assertSame(one, registry.accountJobSlot(1, im).getPrevious());
        assertSame(one, registry.takeAccountJob(1));
        assertNull(registry.takeAccountJob(1));
        assertNull(registry.takeRecoveryJob(0));
    }

    @Test
    public void credentialsAndRoomJobsBelongToTheOpenIntentOnly() {
        atGeneration(1);
        Object first = new Object();
        Object second = new Object();
        registry.beginRoomIntent(1, 1, first);
        SessionSlots.CredentialSlot<Object> slot = registry.roomCredentialSlot(1, first);
        assertEquals(Boolean.TRUE, registry.updateCredential(slot, () -> true));

        assertTrue(registry.replaceRoomIntent(1, first, second));
        assertFalse(registry.replaceRoomIntent(1, first, new Object()));
        boolean[] ran = {false};
        assertNull(registry.updateCredential(slot, () -> ran[0] = true));
        assertFalse(ran[0]);

        registry.completeRoomIntent(1, second);
        assertSame(second, registry.roomIntent(1));
        assertNull(registry.roomJobSlot(1, second));
        assertNull(registry.roomCredentialSlot(1, second));
    }

    @Test
    public void sharedConnectIsJoinedAndResetHandsEverythingBack() {
        atGeneration(1);
        registry.installManager(registry.reserveManager(1), im);
        SessionSlots.ConnectSlot<Object> slot = registry.connectSlot(1);
        assertNull(slot.getExisting());
        CompletableDeferred<Object> connect = CompletableDeferredKt.CompletableDeferred(null);
        assertTrue(registry.installConnect(slot, connect));
        assertSame(connect, registry.connectSlot(1).getExisting());
        assertFalse(registry.installConnect(slot, CompletableDeferredKt.CompletableDeferred(null)));
        Job room = JobKt.Job(null);
        Object intent = new Object();
        registry.beginRoomIntent(1, 1, intent);
        registry.installRoomJob(registry.roomJobSlot(1, intent), room);

        SessionSlots.Teardown<Object, Object> teardown = registry.reset(2);
        assertSame(im, teardown.getManager());
        assertSame(connect, teardown.getConnect());
        assertSame(room, teardown.getRoomJob());
        assertNull(registry.activeManager(1));
        assertFalse(registry.acquireManager(1).getAccepted());
        assertNull(registry.connectSlot(1));
        assertFalse(registry.beginRoomIntent(1, 5, new Object()).getAccepted());
        assertTrue(registry.acquireManager(2).getAccepted());

        connect.complete("done");
        registry.reset(3);
        assertTrue(registry.installConnect(registry.connectSlot(3), connect));
        assertNull(registry.connectSlot(3).getExisting());
    }
}
