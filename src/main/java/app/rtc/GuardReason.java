/*
 * What would reveal a slot's first frame, as SlotGuards.isGuardOpen is asked: an outside signal
 * (markFirstFrame), the delayed check after a canvas change, the SDK's first rendered frame, or the
 * remote video reaching the decoding state.
 */
package app.rtc;

public enum GuardReason {
    SYNTHESIZED,
    REBIND_GUARD,
    PHYSICAL_FIRST_FRAME,
    DECODING
}
