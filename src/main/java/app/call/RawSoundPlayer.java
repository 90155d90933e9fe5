/*
 * Plays one raw audio resource through MediaPlayer, looping or once, and owns that player until
 * release. start sets up and prepares asynchronously, and playback begins in the prepared
 * callback. Completion, errors and stop all end in release. Each callback first checks that its
 * player is still the current one, so late events from a released player do nothing.
 */
package app.call;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RawSoundPlayer implements SoundPlayer {
    public final Context appContext;
    public final int rawResId;
    public final boolean looping;
    public final Function1<? super Exception, Unit> onError;
    public MediaPlayer mediaPlayer;

    public RawSoundPlayer(Context context, int rawResId, boolean looping, Function1<? super Exception, Unit> onError) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onError, "onError");
        this.rawResId = rawResId;
        this.looping = looping;
        this.onError = onError;
        // Only the application context is kept, which outlives any single screen.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public boolean start() throws IOException {
        if (this.mediaPlayer != null) {
            // A second start without a release in between fails, so a player is never replaced
            // while one is held.
            throw new IllegalStateException("Check failed.");
        }
        MediaPlayer media = new MediaPlayer();
        this.mediaPlayer = media;
        try {
            media.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            AssetFileDescriptor descriptor = this.appContext.getResources().openRawResourceFd(this.rawResId);
            try {
                media.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } catch (Throwable e) {
                // The descriptor is closed whether setDataSource succeeds or throws, and the
                // original error is the one rethrown.
                CloseableKt.closeFinally(descriptor, e);
                throw e;
            }
            CloseableKt.closeFinally(descriptor, null);
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer mp) {
                    // Preparing may finish after release or a new start, and then the identity
                    // check fails and nothing plays.
                    if (RawSoundPlayer.this.mediaPlayer == media) {
                        try {
                            media.setLooping(RawSoundPlayer.this.looping);
                            media.start();
                            return;
                        } catch (Exception ex) {
                            // A failure while starting releases the player and is reported, not
                            // thrown, because this runs on a callback.
                            RawSoundPlayer.this.release();
                            RawSoundPlayer.this.onError.invoke(ex);
                            return;
                        }
                    }
                    return;
                }
            });
            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mp) {
                    if (RawSoundPlayer.this.mediaPlayer == media) {
                        // A sound that does not loop frees itself when done, so a later start
                        // works without an explicit release.
                        RawSoundPlayer.this.release();
                    }
                }
            });
            media.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mp, int what, int extra) {
                    if (RawSoundPlayer.this.mediaPlayer == media) {
                        RawSoundPlayer.this.release();
                        RawSoundPlayer.this.onError.invoke(
                                new IllegalStateException(
                                        "通话音效播放失败（" + what + "/" + extra + "）"));
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            media.prepareAsync();
            // True only means preparation was queued. Playback errors arrive later through
            // onError, not through this result.
            return true;
        } catch (Exception ex) {
            release();
            // Any setup failure frees the half-built player before rethrowing, so mediaPlayer is
            // null again.
            throw ex;
        }
    }

    @Override
    public void stop() {
        // There is no pause: stopping discards the player, and the next start builds a new one.
        release();
    }

    @Override
    public void release() {
        MediaPlayer media = this.mediaPlayer;
        if (media == null) return;
        // Cleared first so the identity checks in pending callbacks fail. The finally block
        // releases the player even if detaching listeners throws.
        this.mediaPlayer = null;
        try {
            media.setOnPreparedListener(null);
            media.setOnCompletionListener(null);
            media.setOnErrorListener(null);
        } finally {
            media.release();
        }
    }
}
