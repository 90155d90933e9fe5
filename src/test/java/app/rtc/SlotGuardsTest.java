/*
 * Unit-tests the plain rules behind the feed pager, with no Android runner. SlotGuards decides
 * slot reuse, when a guard opens and when audio is muted. CanvasRegistry gives each canvas one
 * owner and reports what each claim displaced.
 */
package app.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotGuardsTest {
    @Test
    public void slotIsReusedForTheSameRoomAndChannelUntilLeaving() {
        // Reuse needs both room and channel to match and a state other than LEAVING.
        assertTrue(SlotGuards.canReuseSlot("a", "c", JoinState.JOINING, "a", "c"));
        assertTrue(SlotGuards.canReuseSlot("a", "c", JoinState.JOINED, "a", "c"));
        assertFalse(SlotGuards.canReuseSlot("a", "c", JoinState.LEAVING, "a", "c"));
        assertFalse(SlotGuards.canReuseSlot("a", "c", JoinState.JOINED, "a", "c2"));
    }

    @Test
    public void recycledCanvasIsRevealedOnlyByARenderedFrame() {
        // With the flag false, every reason opens the guard; with it true, only
        // PHYSICAL_FIRST_FRAME does.
        for (GuardReason reason : GuardReason.values()) {
            assertTrue(SlotGuards.isGuardOpen(reason, false));
            assertTrue(SlotGuards.isGuardOpen(reason, true) == (reason == GuardReason.PHYSICAL_FIRST_FRAME));
        }
    }

    @Test
    public void onlyTheActiveRoomWithSubscribedAudioStaysAudible() {
        // Audio stays on only when the two ids match and both flags are true; a null id mutes.
        assertFalse(SlotGuards.shouldMuteAudio("a", "a", true, true));
        assertTrue(SlotGuards.shouldMuteAudio("a", "b", true, true));
        assertTrue(SlotGuards.shouldMuteAudio(null, "a", true, true));
        assertTrue(SlotGuards.shouldMuteAudio("a", "a", false, true));
        assertTrue(SlotGuards.shouldMuteAudio("a", "a", true, false));
    }

    @Test
    public void canvasHasOneOwnerAndClaimsReportWhatMoved() {
        CanvasRegistry registry = new CanvasRegistry();
        Object a = new Object(), b = new Object(), v1 = new Object(), v2 = new Object();
        registry.claim(a, v1);
        // Claiming a canvas owned by a returns a as the displaced owner, with no previous canvas
        // for b, and a loses it.
        CanvasRegistry.Claim taken = registry.claim(b, v1);
        assertSame(a, taken.getOwner());
        assertNull(taken.getCanvas());
        assertNull(registry.canvasOf(a));
        // Moving b to v2 returns its former canvas v1 and no displaced owner.
        CanvasRegistry.Claim moved = registry.claim(b, v2);
        assertNull(moved.getOwner());
        assertSame(v1, moved.getCanvas());
        assertNull(registry.claim(a, v1).getOwner());
        // Release frees v2, so a can claim it without displacing anyone.
        registry.release(b);
        assertNull(registry.canvasOf(b));
        assertNull(registry.claim(a, v2).getOwner());
        assertSame(v2, registry.canvasOf(a));
    }
}
