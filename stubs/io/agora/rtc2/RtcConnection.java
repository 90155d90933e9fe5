// Stand-in for the Agora RTC SDK (Maven Central's io.agora.rtc:full-sdk holds only native
// libraries): names one channel connection of RtcEngineEx by channel id and local uid.
package io.agora.rtc2;

public class RtcConnection {
    public String channelId;
    public int localUid;
}
