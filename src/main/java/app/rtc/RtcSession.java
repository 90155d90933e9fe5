package app.rtc;

/**
 * Operations a room session offers: joining a channel with credentials, a uid and a video flag;
 * leaving; closing; toggling mute, audio, video and publishing; and renewing the token.
 */
public interface RtcSession {
    void close();

    void joinRoom(String appId, String channel, String token, int uid, boolean video);

    void leaveRoom();

    void mute(boolean muted);

    void setAudioEnabled(boolean enabled);

    void setPublishing(boolean publishing);

    void setToken(String token);

    void setVideoEnabled(boolean enabled);
}
