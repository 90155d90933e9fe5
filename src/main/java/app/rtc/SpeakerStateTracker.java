/*
 * Tracks whether one owning stream is active and calls the changed callback only on real
 * transitions. The first stream id passed to claim or isOwner becomes the owner; onStatus and
 * onSpeaking reach isOwner too. Events from other ids are ignored until release, called with the
 * owner's id, clears ownership and forces active to false.
 */
package app.rtc;

import io.agora.rtc2.Constants;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpeakerStateTracker {

    @NotNull
    public final Function1<? super Boolean, Unit> onChanged;

    public boolean active;

    @Nullable
    public Integer ownerId;

    public SpeakerStateTracker(@NotNull Function1<? super Boolean, Unit> changed) {
        Intrinsics.checkNotNullParameter(changed, "changed");
        this.onChanged = changed;
    }

    public final void claim(int streamId) {
        if (this.ownerId == null) {
            this.ownerId = Integer.valueOf(streamId);
        }
    }

    // Claims ownership for the first stream seen and reports whether the given stream is the owner.
    public final boolean isOwner(int streamId) {
        if (this.ownerId == null) {
            this.ownerId = streamId;
        }
        return this.ownerId != null && streamId == this.ownerId;
    }

    public final void onStatus(int streamId, int state, int reason) {
        if (!isOwner(streamId)) {
            return;
        }
        // A remote mute sets active regardless of state. Otherwise decoding clears it, and any
        // other combination leaves it unchanged.
        if (reason == Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED) {
            setActive(true);
        } else if (state == Constants.REMOTE_VIDEO_STATE_DECODING) {
            setActive(false);
        }
    }

    public final void onSpeaking(int streamId, boolean speaking) {
        // A false speaking value never clears active here; only onStatus or release can.
        if (isOwner(streamId) && speaking) {
            setActive(true);
        }
    }

    public final void release(int streamId) {
        Integer owner = this.ownerId;
        if (owner == null || owner != streamId) {
            return;
        }
        this.ownerId = null;
        setActive(false);
    }

    public final void setActive(boolean active) {
        // Repeated values are swallowed, so the callback only ever sees alternating true and
        // false.
        if (this.active == active) {
            return;
        }
        this.active = active;
        this.onChanged.invoke(active);
    }
}
