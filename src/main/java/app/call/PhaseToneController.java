/*
 * Drives call sound effects from the call phase: it forwards each phase to a RingbackController
 * for the waiting tone and plays a hang-up tone itself. Sound must be enabled through
 * setSoundEnabled before anything plays. After end, all further calls are ignored. Failures from
 * creating, starting, stopping or releasing a player are reported through onError, never thrown.
 */
package app.call;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PhaseToneController {
    public final RingbackController ringbackController;
    public final Function0<? extends SoundPlayer> hangupSoundFactory;
    public final Function1<? super Exception, Unit> onError;
    public SoundPlayer player;
    public boolean soundEnabled;
    public boolean ended;
    /**
     * Becomes true once the call reaches ringing, connecting or active, and it is never cleared.
     */
    public boolean ringingSeen;
    /**
     * Set at the first terminal phase after ringingSeen, even when sound is disabled, so muting
     * and then unmuting never replays the tone.
     */
    public boolean hangupPlayed;

    public PhaseToneController(Function0<? extends SoundPlayer> createWaiting, Function0<? extends SoundPlayer> createHangup,
            Function1<? super Exception, Unit> onError) {
        Intrinsics.checkNotNullParameter(createWaiting, "createWaiting");
        Intrinsics.checkNotNullParameter(createHangup, "createHangup");
        Intrinsics.checkNotNullParameter(onError, "onError");
        this.hangupSoundFactory = createHangup;
        this.onError = onError;
        this.ringbackController = new RingbackController(createWaiting, onError);
    }

    public final void setSoundEnabled(boolean enabled) {
        if (this.ended) return;
        this.soundEnabled = enabled;
        this.ringbackController.setActive(enabled);
        // Enabling only arms future tones. Disabling also cuts a hang-up tone already playing.
        if (!enabled) stopPlayer();
    }

    public final void end() {
        this.ended = true;
        this.ringbackController.end();
        stopPlayer();
    }

    public final void stopPlayer() {
        SoundPlayer current = this.player;
        if (current == null) return;
        // Cleared before stopping, so a nested call finds nothing to do. Release is still tried
        // when stop throws.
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

    public final void onPhaseChanged(String phase, boolean waitingOutgoing) {
        Intrinsics.checkNotNullParameter(phase, "phase");
        if (this.ended) return;
        if (SetsKt.setOf(new String[]{"ringing", "connecting", "active"}).contains(phase)) {
            this.ringingSeen = true;
        }
        // waitingOutgoing counts as terminal, and so do the listed end states, including "failed".
        boolean terminal = waitingOutgoing || SetsKt.setOf(new String[]{"ended", "cancelled", "rejected", "timeout", "failed"})
                .contains(phase);
        // Any terminal phase, or one after the hang-up tone, silences ringback, because the flag
        // passed in makes RingbackController stop ringing.
        this.ringbackController.onPhaseChanged(phase, terminal || this.hangupPlayed);
        // the hang-up tone plays once, and only for a call that got past dialing
        if (!terminal || !this.ringingSeen || this.hangupPlayed) return;
        this.hangupPlayed = true;
        if (!this.soundEnabled) return;
        try {
            this.player = this.hangupSoundFactory.invoke();
            SoundPlayer newPlayer = this.player;
            Intrinsics.checkNotNull(newPlayer);
            // A player that refuses to start becomes an exception, so the catch releases it and
            // reports it.
            if (!newPlayer.start()) throw new IllegalStateException("无法播放挂断提示音");
        } catch (Exception ex) {
            stopPlayer();
            this.onError.invoke(ex);
        }
    }
}
