/*
 * Builds the RtcEngineConfig that joinRoom hands to RtcEngine.create, setting only context, app id
 * and event handler.
 */
package app.rtc;

import android.content.Context;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngineConfig;

public abstract class RtcEngineConfigs {
  public static final RtcEngineConfig buildEngineConfig(
      Context context,
      String appId,
      IRtcEngineEventHandler handler) {
    RtcEngineConfig config = new RtcEngineConfig();
    // The application context is stored, not the caller's, so the engine config holds no Activity.
    config.mContext = context.getApplicationContext();
    config.mAppId = appId;
    config.mEventHandler = handler;
    return config;
  }
}
