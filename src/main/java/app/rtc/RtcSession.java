package app.rtc;

/**
 * Operations a room session offers: joining with credentials, a mode and a flag; leaving; closing;
 * and toggling mute, audio, video, publishing and role.
 */
public interface RtcSession {
    void close();

    void joinRoom(String roomId, String userId, String token, int mode, boolean enabled);

    void leaveRoom();

    void mute(boolean muted);

    void setAudioEnabled(boolean enabled);

    void setPublishing(boolean publishing);

    void setRole(String role);

    void setVideoEnabled(boolean enabled);
}
