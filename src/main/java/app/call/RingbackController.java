/*
 * Plays the looping waiting tone while a call rings. It keeps three inputs (active, ringing,
 * ended), and every setter re-runs update, which creates a player on entering the ringing
 * condition and releases it on leaving it. end is permanent, because nothing clears ended.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RingbackController {
    public final Function0<? extends SoundPlayer> createPlayer;
    public final Function1<? super Exception, Unit> onError;
    public SoundPlayer player;
    public boolean active;
    public boolean ringing;
    public boolean ended;
    /**
     * True from the first attempt in a ringing stretch until ringing stops. It keeps repeated
     * updates from making new players, and it stays set after a failed start, so there is no retry
     * until ringing ends and starts again.
     */
    public boolean started;

    public RingbackController(Function0<? extends SoundPlayer> createSound, Function1<? super Exception, Unit> onError) {
        Intrinsics.checkNotNullParameter(createSound, "createSound");
        Intrinsics.checkNotNullParameter(onError, "onError");
        this.createPlayer = createSound;
        this.onError = onError;
    }

    public final void setActive(boolean enabled) {
        this.active = enabled;
        update();
    }

    public final void end() {
        this.ended = true;
        update();
    }

    public final void stopPlayer() {
        // Same order as in PhaseToneController: the field is cleared first, and release is
        // attempted even when stop throws.
        SoundPlayer current = this.player;
        if (current == null) return;
        this.player = null;
        try {
            current.stop();
        } catch (Exception ex) {
            this.onError.invoke(ex);
        }
        try {
            current.release();
        } catch (Exception ex) {
            this.onError.invoke(ex);
        }
    }

    public final void update() {
        boolean shouldRing = !this.ended && this.active && this.ringing;
        if (!shouldRing) {
            stopPlayer();
            // Resetting here lets the next ringing stretch create a fresh player.
            this.started = false;
            return;
        }
        if (!this.started) {
            this.started = true;
            try {
                this.player = this.createPlayer.invoke();
                SoundPlayer newPlayer = this.player;
                Intrinsics.checkNotNull(newPlayer);
                // A refused start is turned into an exception so that the catch releases the
                // player and reports it.
                if (!newPlayer.start()) throw new IllegalStateException("无法播放拨打提示音");
            } catch (Exception ex) {
                stopPlayer();
                this.onError.invoke(ex);
                return;
            }
        }
    }

    public final void onPhaseChanged(String phase, boolean waitingOutgoing) {
        Intrinsics.checkNotNullParameter(phase, "phase");
        // Only the exact phase "ringing" rings, and a true flag silences it even then.
        this.ringing = Intrinsics.areEqual(phase, "ringing") && !waitingOutgoing;
        update();
    }
}
