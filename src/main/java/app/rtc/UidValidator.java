/*
 * Agora uids are unsigned 32-bit values carried in an int, so every value but 0 names a user;
 * 0 means "none yet" (or "let the SDK assign one" when joining).
 */
package app.rtc;

public final class UidValidator {
    private UidValidator() {
    }

    public static boolean isValid(int uid) {
        return uid != 0;
    }
}
