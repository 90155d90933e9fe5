// Stand-in for the Agora RTC engine (Maven Central's io.agora.rtc:full-sdk holds only native
// libraries): the multi-channel calls, each naming its connection by an RtcConnection. The state
// and callbacks are RtcEngine's.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

public class RtcEngineEx extends RtcEngine {
    RtcEngineEx(RtcEngineConfig config) {
        super(config);
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
            IRtcEngineEventHandler eventHandler) {
        return join(token, connection.channelId, connection.localUid, options, eventHandler);
    }

    public int leaveChannelEx(RtcConnection connection) {
        return leave(find(connection));
    }

    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        return update(find(connection), options);
    }

    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        return bind(find(connection), canvas);
    }

    public int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection) {
        Conn c = find(connection);
        int code = check(c);
        if (code == 0) {
            if (muted) c.mutedVideo.add(uid); else c.mutedVideo.remove(uid);
            refresh(c);
        }
        return code;
    }

    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        Conn c = find(connection);
        int code = check(c);
        if (code == 0) {
            if (muted) c.mutedAudio.add(uid); else c.mutedAudio.remove(uid);
            refresh(c);
        }
        return code;
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        Conn c = find(connection);
        int code = check(c);
        if (code == 0) {
            c.allAudioMuted = muted;
            refresh(c);
        }
        return code;
    }

    /** Volume 0 to 100 for one remote user's playback. */
    public int adjustUserPlaybackSignalVolumeEx(int uid, int volume, RtcConnection connection) {
        Conn c = find(connection);
        int code = check(c);
        if (code == 0 && (volume < 0 || volume > 100)) {
            code = -Constants.ERR_INVALID_ARGUMENT;
        }
        if (code == 0) {
            // The volume is only stored, and Conn.hears reads it back; this stub plays no audio,
            // unlike the SDK, which scales that user's playback.
            c.volumes.put(uid, volume);
        }
        return code;
    }
}
