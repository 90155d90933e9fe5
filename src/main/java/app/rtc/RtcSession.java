package app.rtc;

/**
 * Operations a room session offers: joining with credentials, a mode and a flag; leaving; closing;
 * toggling mute, audio, video and publishing; and renewing the token.
 */
public interface RtcSession {
    void close();

    void joinRoom(String roomId, String userId, String token, int mode, boolean enabled);

    void leaveRoom();

    void mute(boolean muted);

    void setAudioEnabled(boolean enabled);

    void setPublishing(boolean publishing);

    void setToken(String token);

    void setVideoEnabled(boolean enabled);
}
