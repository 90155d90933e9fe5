/*
 * Exercises SessionRegistry's generation-scoped bookkeeping: each test first resets the registry
 * to a generation, then drives reservations, slots and installs that succeed only while their
 * generation and the value they observed are still current. A slot is read first and installed
 * through later, so a second install through the same or a stale slot is refused. reset hands back
 * everything it held as a Teardown and leaves the old generation unable to acquire a manager, open
 * a connect slot or begin a room intent.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.chat.ImClient;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionRegistryTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own empty registry.
     */
    private final SessionRegistry registry = new SessionRegistry();
    /**
     * Built in a field initializer, which runs inside the Robolectric environment where the
     * application context exists.
     */
    private final ImClient im = newIm();

    private SessionRegistry atGeneration(long generation) {
        registry.reset(generation);
        return registry;
    }

    private static ImClient newIm() {
        return new ImClient(RuntimeEnvironment.getApplication());
    }

    /**
     * Each call returns a new state object, so assertSame can tell intents apart even though their
     * tickets carry identical values.
     */
    private static SdkRuntime.ImRoomIntentState newIntent() {
        return new SdkRuntime.ImRoomIntentState(new SdkRuntime.ImRoomIntentTicket(1, 0, 1, 0, "r1"), null);
    }

    @Test
    public void managerInstallsOnlyThroughTheOutstandingReservation() {
        atGeneration(1);
        SdkRuntime.ImRoomIntentState intent = newIntent();
        // The intent is begun before the reservation so that the install can hand it back as the
        // pending intent.
        registry.beginRoomIntent(1, 1, intent);
        SessionRegistry.Reservation reservation = registry.reserveManager(1);
        // While one reservation is outstanding in generation 1, another is refused, and generation
        // 0 is not current at all.
        assertNull(registry.reserveManager(1));
        assertNull(registry.reserveManager(0));

        SessionRegistry.ManagerInstall install = registry.installManager(reservation, im);
        assertTrue(install.getInstalled());
        assertTrue(install.getShouldConnect());
        assertSame(intent, install.getPendingIntent());
        assertSame(im, registry.activeManager(1));
        // A reservation is spent by its first install, so reusing it neither installs nor replaces
        // the manager.
        assertFalse(registry.installManager(reservation, newIm()).getInstalled());
        assertNull(registry.reserveManager(1));

        // Clearing connect-pending lasts only for this generation: reset(2) turns it back on, so
        // the next install again reports shouldConnect.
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
        // late is taken before open, so its join version is the lower one and is refused once open
        // has been begun.
        RoomVersionClock.RoomVersions late = clock.nextJoin();
        RoomVersionClock.RoomVersions open = clock.nextJoin();
        SdkRuntime.ImRoomIntentState intent = newIntent();
        assertTrue(registry.beginRoomIntent(1, open.getJoinVersion(), intent).getAccepted());
        assertFalse(registry.beginRoomIntent(1, late.getJoinVersion(), newIntent()).getAccepted());

        Job roomJob = JobKt.Job(null);
        assertTrue(registry.installRoomJob(registry.roomJobSlot(1, intent), roomJob));
        // The clock's fence comes after every join version it has issued, so it can overtake open.
        long fence = clock.nextFence();
        assertTrue(fence > open.getJoinVersion());
        // An accepted fence clears the intent and returns its room job for the caller to cancel.
        // The same fence applied twice is refused.
        SessionRegistry.FenceResult fenced = registry.fenceRoomIntent(1, fence);
        assertTrue(fenced.getAccepted());
        assertSame(roomJob, fenced.getCancelledJob());
        assertNull(registry.roomIntent(1));
        assertFalse(registry.fenceRoomIntent(1, fence).getAccepted());

        // A join taken after the fence carries a fence version above it and a join version at
        // least as high, so the room can be begun again.
        RoomVersionClock.RoomVersions next = clock.nextJoin();
        assertTrue(next.getFenceVersion() > fence);
        assertTrue(next.getJoinVersion() >= next.getFenceVersion());
        assertTrue(registry.beginRoomIntent(1, next.getJoinVersion(), newIntent()).getAccepted());
    }

    @Test
    public void jobSlotsInstallOnlyOverTheJobTheySaw() {
        atGeneration(1);
        registry.installManager(registry.reserveManager(1), im);
        // Job slots are handed out only for the active manager, and a freshly built client is not
        // that manager.
        assertNull(registry.accountJobSlot(1, newIm()));
        // Both slots observe the same empty job. The first install wins, and racing fails because
        // the job it saw is no longer there.
        SessionRegistry.JobSlot first = registry.accountJobSlot(1, im);
        SessionRegistry.JobSlot racing = registry.accountJobSlot(1, im);
        Job one = JobKt.Job(null);
        assertTrue(registry.installAccountJob(first, one));
        assertFalse(registry.installAccountJob(racing, JobKt.Job(null)));

        // Recovery jobs use a separate slot. Installing one there leaves the account slot holding
        // one, which a fresh slot reports as previous.
        SessionRegistry.JobSlot second = registry.recoveryJobSlot(1, im);
        assertTrue(registry.installRecoveryJob(second, one));
        assertSame(one, registry.accountJobSlot(1, im).getPrevious());
        // take removes the job, so a second take finds nothing. Generation 0 is not current and
        // yields null.
        assertSame(one, registry.takeAccountJob(1));
        assertNull(registry.takeAccountJob(1));
        assertNull(registry.takeRecoveryJob(0));
    }

    @Test
    public void credentialsAndRoomJobsBelongToTheOpenIntentOnly() {
        atGeneration(1);
        SdkRuntime.ImRoomIntentState first = newIntent();
        SdkRuntime.ImRoomIntentState second = newIntent();
        registry.beginRoomIntent(1, 1, first);
        // While its intent is open, the credential slot runs the block and returns the block's
        // result.
        SessionRegistry.CredentialSlot slot = registry.roomCredentialSlot(1, first);
        assertEquals(Boolean.TRUE, registry.updateCredential(slot, () -> true));

        // Replacement is a compare-and-set on the expected current intent, so a second replace
        // that still expects first fails.
        assertTrue(registry.replaceRoomIntent(1, first, second));
        assertFalse(registry.replaceRoomIntent(1, first, newIntent()));
        boolean[] ran = {false};
        // The slot is bound to first, which has been replaced, so the block never runs and the
        // result is null.
        assertNull(registry.updateCredential(slot, () -> ran[0] = true));
        assertFalse(ran[0]);

        // A completed intent can still be read, but it no longer hands out job or credential
        // slots.
        registry.completeRoomIntent(1, second);
        assertSame(second, registry.roomIntent(1));
        assertNull(registry.roomJobSlot(1, second));
        assertNull(registry.roomCredentialSlot(1, second));
    }

    @Test
    public void sharedConnectIsJoinedAndResetHandsEverythingBack() {
        atGeneration(1);
        registry.installManager(registry.reserveManager(1), im);
        // With no connect installed yet, the slot has nothing to join.
        SessionRegistry.ConnectSlot slot = registry.connectSlot(1);
        assertNull(slot.getExisting());
        CompletableDeferred<SdkRuntime.ImConnectExistingResult> connect = CompletableDeferredKt.CompletableDeferred(null);
        assertTrue(registry.installConnect(slot, connect));
        assertSame(connect, registry.connectSlot(1).getExisting());
        // The slot saw no connect when it was read, so installing through it after one exists is
        // refused.
        assertFalse(registry.installConnect(slot, CompletableDeferredKt.CompletableDeferred(null)));
        Job room = JobKt.Job(null);
        SdkRuntime.ImRoomIntentState intent = newIntent();
        registry.beginRoomIntent(1, 1, intent);
        registry.installRoomJob(registry.roomJobSlot(1, intent), room);

        // Reset returns the manager, the shared connect and the room job so the caller can close
        // them. Afterwards generation 1 is refused everywhere, even a high join version, while
        // generation 2 can acquire.
        SessionRegistry.Teardown teardown = registry.reset(2);
        assertSame(im, teardown.getManager());
        assertSame(connect, teardown.getConnect());
        assertSame(room, teardown.getRoomJob());
        assertNull(registry.activeManager(1));
        assertFalse(registry.acquireManager(1).getAccepted());
        assertNull(registry.connectSlot(1));
        assertFalse(registry.beginRoomIntent(1, 5, newIntent()).getAccepted());
        assertTrue(registry.acquireManager(2).getAccepted());

        // Once the connect has completed, a later slot offers nothing to join, although installing
        // the same object is still accepted.
        connect.complete(null);
        registry.reset(3);
        assertTrue(registry.installConnect(registry.connectSlot(3), connect));
        assertNull(registry.connectSlot(3).getExisting());
    }
}
