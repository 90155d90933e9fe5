package app.bridge

import app.chat.ImClient

/** SdkRuntime's per-generation IM and room state, with the rules of SessionSlots. */
typealias SessionRegistry =
    SessionSlots<SdkRuntime.ImRoomIntentState, ImClient, SdkRuntime.ImConnectExistingResult>
