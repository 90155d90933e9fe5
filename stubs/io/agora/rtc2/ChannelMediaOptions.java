// Stand-in for the Agora RTC SDK (Maven Central's io.agora.rtc:full-sdk holds only native
// libraries): channel media options; a field left null keeps the connection's current value.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Integer audienceLatencyLevel;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
