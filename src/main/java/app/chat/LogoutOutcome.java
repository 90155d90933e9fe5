/*
 * The result of one logout attempt: finished when the logout call answered 0 and the check then
 * reported logged out; code is the logout call's answer (-1 when it failed), stillLoggedIn the
 * check's answer.
 */
package app.chat;

public final class LogoutOutcome {
    public final boolean finished;
    public final int code;
    public final boolean stillLoggedIn;

    public LogoutOutcome(boolean finished, int code, boolean stillLoggedIn) {
        this.finished = finished;
        this.code = code;
        this.stillLoggedIn = stillLoggedIn;
    }

    public final boolean getFinished() {
        return this.finished;
    }
}
