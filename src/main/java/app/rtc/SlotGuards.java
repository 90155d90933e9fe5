/*
 * The rules DualRoomManager asks before it reuses a slot, reveals a first frame or leaves a slot's
 * audio open.
 */
package app.rtc;

import java.util.Objects;

public final class SlotGuards {
    private SlotGuards() {
    }

    /**
     * A slot serves a new request for the same room only while it is joining or joined to the
     * same channel; a leaving slot or a changed channel needs a fresh join.
     */
    public static boolean canReuseSlot(String slotRoomId, String slotChannel, JoinState state,
                                       String roomId, String channel) {
        return Objects.equals(slotRoomId, roomId)
                && Objects.equals(slotChannel, channel)
                && (state == JoinState.JOINING || state == JoinState.JOINED);
    }

    /**
     * A canvas recycled from another room (synthesized) may still show that room's last frame, so
     * only a frame the SDK actually rendered reveals it; on a fresh canvas every reason does.
     */
    public static boolean isGuardOpen(GuardReason reason, boolean synthesized) {
        return reason == GuardReason.PHYSICAL_FIRST_FRAME || !synthesized;
    }

    /**
     * Audio stays open only for the active room, once its audio is subscribed and while audio is
     * enabled at all; every other case is hard-muted.
     */
    public static boolean shouldMuteAudio(String activeRoomId, String roomId, boolean audioSubscribed,
                                          boolean audioEnabled) {
        return !audioEnabled || activeRoomId == null || !activeRoomId.equals(roomId) || !audioSubscribed;
    }
}
