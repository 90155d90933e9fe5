/*
 * Where a DualRoomManager slot stands in its channel: JOINING from joinChannelEx until the SDK
 * reports join success, JOINED after it, LEAVING once the slot is released or its join failed.
 */
package app.rtc;

public enum JoinState {
    JOINING,
    JOINED,
    LEAVING
}
